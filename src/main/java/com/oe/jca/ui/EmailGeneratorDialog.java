package com.oe.jca.ui;

import com.oe.common.framework.Concerns;
import com.oe.common.util.Message;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.util.EmailGenerator;
import com.oe.jca.util.EmailGenerator.Strategy;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

/** 
 * Modal dialog to configure the {@link EmailGenerator}
 */
public class EmailGeneratorDialog extends Dialog<EmailGenerator> {
	/**
	 * The pane edits this same instance, and it is the dialog's result on OK.
	 */
	private EmailGenerator generator = new EmailGenerator(Strategy.NO_CHANGE);
	
    public EmailGeneratorDialog() {
    	// load the generator configuration from the properties
    	generator.setDefaultsFromProperties();
    	
        setTitle(JcaRes.get("email.generator.dialog.title")); 
        getDialogPane().getStylesheets().add("style.css");
        
        EmailGeneratorConfigPane configPane = new EmailGeneratorConfigPane();
        // setData also selects the toggle for the current strategy, so the property defaults must
        // be loaded before this call.
        configPane.setData(generator);
        getDialogPane().setContent(configPane);
        
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        
        // return the generator for OK, null otherwise
        setResultConverter(button->{
        	if (button == ButtonType.OK)
        		return generator;
        	else
        		return null;
        });

        // validate the configuration when the user presses OK. If problems are found, don't allow
        // the dialog to be closed
        Button okButton = (Button)getDialogPane().lookupButton(ButtonType.OK);
        // An event filter runs before the dialog's own OK handling, so consuming the event keeps
        // the dialog open.
        okButton.addEventFilter(ActionEvent.ACTION, ae->{
        	Concerns concerns = new Concerns();
        	generator.verify(concerns);
        	if(concerns.notEmpty()) {
        		String title = JcaRes.get("message.type.error");
        		String header = JcaRes.get("email.generator.verify.failed");
        		String msg = concerns.format();
        		Message.error(title, header, msg);
        		// Defaults are saved only when verification finds no concerns.
        		ae.consume();
        	} else {
        		// save the new values as defaults
        		generator.saveValuesToProperties();
        	}
        });
    }
}
