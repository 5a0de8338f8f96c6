/*
 * Holds a title label and inbox table columns for an FXML view, each column typed by the Message
 * value it shows; the loader replaces the initial instances for fields whose fx:id appears in the
 * markup.
 */
package com.oe.jca.messenger.compose;

import com.oe.jca.messenger.Message;

import java.util.Date;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class ComposeController {

	@FXML
	private Label titleLabel;
	
    @FXML
    private TableColumn<Message, Boolean> unreadColumn = new TableColumn<>();


    @FXML
    private TableColumn<Message, Integer> starredColumn = new TableColumn<>();
  

    @FXML
    private TableColumn<Message, String> titleColumn = new TableColumn<>();

  
    @FXML
    private TableColumn<Message, String> senderColumn = new TableColumn<>();

 
    @FXML
    private TableColumn<Message, Date> dateColumn =  new TableColumn<>();
    
    @FXML
    private TableView inboxTable = new TableView<>();
    
    
}
