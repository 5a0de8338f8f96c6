/*
 * Edits one investigation assessment. The FXML form is loaded with this object as both root and
 * controller, and a listener on the investigation property rebinds the fields whenever a new
 * AssessmentData is set. Title, manager and location are two-way bound to the model. The event
 * dates and times are instead written to the model when their field loses focus, and the end is
 * moved so it is never before the start. The actions area gets one row per breach, and read-only
 * state disables saving and the form content.
 */
package com.oe.jca.ui.navigator;

import com.oe.common.Const;
import com.oe.common.ui.Forms;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.LocalDateConverter;
import com.oe.common.util.LocalTimeConverter;
import com.oe.common.util.Message;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.Incident;
import com.oe.jca.ui.employees.IAssessmentEditor;

import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.Duration;

public class InvestigationEditor extends VBox implements Initializable, IAssessmentEditor {

    @FXML ScrollPane mainContent;
    @FXML TextField eventTitleTextField;
    @FXML Label employeeName;
    @FXML TextField locationTextField;
    @FXML TextField employeeTextField;
    @FXML TextField directManagerTextField;
    @FXML TextField createdDateTimeTextField;
    @FXML DatePicker eventBeganDatePicker;
    @FXML private TextField eventBeganTimePicker;
    @FXML DatePicker eventEndedDatePicker;
    @FXML private TextField eventEndedTimePicker;
    @FXML private VBox actionsVBox;
    @FXML TextField submitDateAndTimeField;
    @FXML Button butSave;
    @FXML Button butGotoInvestigation;
    @FXML Label lblReadOnly;
    @FXML Label lblError;

    /**
     * Holds the assessment being edited; each change calls bindInvestigation with the old and new
     * values.
     */
    private ObjectProperty<AssessmentData> investigation = new SimpleObjectProperty<>(null);
    /**
     * The focus listeners are kept in fields because removeListener needs the same instances that
     * were added, when the previous incident is unbound.
     */
    private ChangeListener<Boolean> eventBeganDateFocusListener;
    private ChangeListener<Boolean> eventBeganTimeFocusListener;
    private ChangeListener<Boolean> eventEndedDateFocusListener;
    private ChangeListener<Boolean> eventEndedTimeFocusListener;
    private LocalTimeConverter localTimeConverter = new LocalTimeConverter();

    public AssessmentData getInvestigation() { return investigation.get(); }
    public ObjectProperty<AssessmentData> investigationProperty() { return investigation; }
    public void setInvestigation(AssessmentData _investigation) {
        // Clearing to null first makes the property fire twice, even when the same object is set
        // again: setInvestigation(a) with a already current runs bindInvestigation(a, null) to
        // unbind, then bindInvestigation(null, a) to bind afresh.
        investigation.set(null);
        investigation.set(_investigation);
    }

    public AssessmentData getAssessment(){
        return this.getInvestigation();
    }

    public InvestigationEditor() {

        // Loading must come before the code below, since the @FXML fields it uses are injected
        // during load.
        FxmlHelper fxmlHelper = new FxmlHelper(this, "/views/investigationEditor.fxml");
        fxmlHelper.root(this)
                .controller(this)
                .resources(JcaRes.getBundle())
                .load();

        investigation.addListener(new ChangeListener<AssessmentData>() {
            @Override
            public void changed(ObservableValue<? extends AssessmentData> observable, AssessmentData oldValue, AssessmentData newValue) {
                bindInvestigation(oldValue, newValue);
            }
        });

        // Event filters run before the field's own handlers, so each typed character reaches
        // Forms.TimeFilter first.
        eventBeganTimePicker.addEventFilter( KeyEvent.KEY_TYPED, new Forms.TimeFilter( eventBeganTimePicker )  );
        eventEndedTimePicker.addEventFilter( KeyEvent.KEY_TYPED, new Forms.TimeFilter( eventEndedTimePicker )  );

        // The error label keeps its place in the layout but stays invisible until showError raises
        // its opacity.
        lblError.setStyle("-fx-opacity: 0%");
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // One factory serves both pickers. A day is disabled when it is before 1970-01-02 (epoch
        // day 1) or after today, so future days and days up to 1970-01-01 can't be picked from the
        // calendar.
        Callback<DatePicker, DateCell> cellFactory = new Callback<DatePicker, DateCell>() {
            @Override
            public DateCell call(final DatePicker datePicker) {
                return new DateCell() {
                    @Override
                    public void updateItem(LocalDate item, boolean empty) {
                        super.updateItem(item, empty);
                        setDisable(item.isBefore(LocalDate.ofEpochDay(1))  || item.isAfter(LocalDate.now()));
                    }
                };
            }
        };
        eventBeganDatePicker.setDayCellFactory(cellFactory);
        eventEndedDatePicker.setDayCellFactory(cellFactory);
        // The converter is used both for display and by the focus listeners to parse typed text.
        eventBeganDatePicker.setConverter(new LocalDateConverter());
        eventEndedDatePicker.setConverter(new LocalDateConverter());
    }

    protected void bindInvestigation(AssessmentData oldValue, AssessmentData newValue) {
        if (oldValue != null) {
            // No need to check if properties are bound. Unbind silently succeeds if the param is not actually
            // bound
            eventTitleTextField.textProperty().unbindBidirectional(oldValue.documentNameProperty());
            employeeName.textProperty().unbind();
            directManagerTextField.textProperty().unbindBidirectional(oldValue.getDoc().authorProperty());
            // Incident fields and focus listeners are only released when the old value had an
            // incident, which matches the branch below that creates them.
            Incident incident = oldValue.getIncident();
            if(incident != null){
                locationTextField.textProperty().unbindBidirectional(incident.locationProperty());
                eventBeganDatePicker.focusedProperty().removeListener(eventBeganDateFocusListener);
                eventBeganTimePicker.focusedProperty().removeListener(eventBeganTimeFocusListener);
                eventEndedDatePicker.focusedProperty().removeListener(eventEndedDateFocusListener);
                eventEndedTimePicker.focusedProperty().removeListener(eventEndedTimeFocusListener);
                submitDateAndTimeField.textProperty().unbind();
                employeeTextField.textProperty().unbind();
            }
            unbindReadonly();
        }
        if (newValue != null) {
            eventTitleTextField.textProperty().bindBidirectional(newValue.documentNameProperty());
            employeeName.textProperty().bind(newValue.getEmployeeInfo().fullNameAsSubtitleProperty());
            directManagerTextField.textProperty().bindBidirectional(newValue.getDoc().authorProperty());

            Incident incident = newValue.getIncident();

            if(incident != null){
                locationTextField.textProperty().bindBidirectional(incident.locationProperty());

                // These listeners detect when focus leaves the date picker and update the value of the picker
                // from the entry field.
                eventBeganDateFocusListener = (observable, oldFocused, focused) -> {
                    if ( ! focused ) {
                        // Typed text is parsed with the picker's converter; if that yields null,
                        // today's date is used.
                        eventBeganDatePicker.setValue(eventBeganDatePicker.getConverter().fromString(eventBeganDatePicker.getEditor().getText()));

                        if(eventBeganDatePicker.getValue() == null){
                            eventBeganDatePicker.setValue(LocalDate.now());
                        }
                        // The end date must be AFTER the start date. If not,
                        // just set it 1 hour ahead.
                        incident.setDateBreachAsLocalDate(eventBeganDatePicker.getValue());
                        // Times are compared as epoch milliseconds. Example: the start moves to
                        // 10:00 while the end is still 09:30, so the end becomes 11:00, one hour
                        // (3,600,000 ms) after the start.
                        if(incident.getEventEndedDate() < incident.getDateBreach()) {
                            incident.setEventEndedDate( Instant.ofEpochMilli( incident.getDateBreach() ).plus(1, ChronoUnit.HOURS).toEpochMilli() );
                        }
                        // Writing all four fields back from the model shows the normalized values,
                        // including an end that was just pushed forward.
                        updateDateFieldsFromModel(incident);
                    }
                };
                eventBeganTimeFocusListener = (observable, oldFocused, focused) -> {
                    if ( ! focused ) {
                        // An empty field is read as midnight. Text the converter can't parse is
                        // replaced with the current time, and the user is shown both the rejected
                        // text and the value used.
                        String source = eventBeganTimePicker.getText().isEmpty() ? "00:00" : eventBeganTimePicker.getText();
                        LocalTime target = localTimeConverter.fromString( source );
                        if( target == null ) {
                            target = LocalTime.now();
                            showError( source, localTimeConverter.toString(target));
                        }
                        incident.setDateBreachAsLocalTime( target );
                        if(incident.getEventEndedDate() < incident.getDateBreach()) {
                            incident.setEventEndedDate( Instant.ofEpochMilli( incident.getDateBreach() ).plus(1, ChronoUnit.HOURS).toEpochMilli() );
                        }
                        updateDateFieldsFromModel(incident);
                    }
                };

                eventEndedDateFocusListener = (observable, oldFocused, focused) -> {
                    if ( ! focused ) {
                        eventEndedDatePicker.setValue( eventEndedDatePicker.getConverter().fromString(eventEndedDatePicker.getEditor().getText()) );

                        if(eventEndedDatePicker.getValue() == null){
                            eventEndedDatePicker.setValue(LocalDate.now());
                        }
                        // If the user is entering into the end date, it must be AFTER the start date. If not,
                        // just set it 1 hour ahead.
                        incident.setEventEndedDateAsLocalDate(eventEndedDatePicker.getValue());
                        if(incident.getEventEndedDate() < incident.getDateBreach()) {
                            incident.setEventEndedDate( Instant.ofEpochMilli( incident.getDateBreach() ).plus(1, ChronoUnit.HOURS).toEpochMilli() );
                        }
                        updateDateFieldsFromModel(incident);
                    }
                };

                eventEndedTimeFocusListener = (observable, oldFocused, focused) -> {
                    if ( ! focused ) {
                        String source = eventEndedTimePicker.getText().isEmpty() ? "00:00" : eventEndedTimePicker.getText();
                        LocalTime target = localTimeConverter.fromString( source );
                        if( target == null ) {
                            target = LocalTime.now();
                            showError( source, localTimeConverter.toString(target));
                        }
                        incident.setEventEndedDateAsLocalTime( target );
                        // Same rule as the start-time listener: after the end time is set, an end
                        // earlier than the start is moved to one hour after the start.
                        if(incident.getEventEndedDate() < incident.getDateBreach()) {
                            incident.setEventEndedDate( Instant.ofEpochMilli( incident.getDateBreach() ).plus(1, ChronoUnit.HOURS).toEpochMilli() );
                        }
                        updateDateFieldsFromModel(incident);
                    }
                };

                // Initial fill from the incident; the listeners write to the model only when focus
                // changes, so setting values here does not feed back into it.
                updateDateFieldsFromModel(incident);

                // Finally, register the focus listeners for the date and time fields.
                eventBeganDatePicker.focusedProperty().addListener( eventBeganDateFocusListener );
                eventBeganTimePicker.focusedProperty().addListener( eventBeganTimeFocusListener );
                eventEndedDatePicker.focusedProperty().addListener( eventEndedDateFocusListener );
                eventEndedTimePicker.focusedProperty().addListener( eventEndedTimeFocusListener );

                // The analysis date is copied once as text rather than bound, so a later change to
                // it on the incident is not shown until an investigation is set again.
                long dateAnalysis = incident.getDateAnalysis();
                String dateAnalysisString = Const.UNIV_DATE_FORMATTER.format(dateAnalysis);
                createdDateTimeTextField.setText(dateAnalysisString);

                // The submit date is shown through a one-way binding to the incident's string
                // property.
                submitDateAndTimeField.textProperty().bind(incident.dateSubmitAsStringProperty());
                employeeTextField.textProperty().bind(Bindings.concat(newValue.getEmployeeInfo().getFullName()));
            }

            // Add Items to the Actions area
            if (actionsVBox != null) {
                // Rows from the previous investigation are cleared. An investigation with no
                // breaches still gets one row, built with null.
                actionsVBox.getChildren().clear();

                if (newValue.getBreaches().size() == 0){
                    ActionRow emptyRow = new ActionRow(null);
                    actionsVBox.getChildren().add(emptyRow);
                } else {
                    for (BreachData breachData : newValue.getBreaches()) {
                        ActionRow actionRow = new ActionRow(breachData);
                        actionsVBox.getChildren().add(actionRow);
                    }
                }
            }

            configAccess();
        }
    }

    /**
     * Shows the localized message with the rejected text and the time used in its place. The
     * opacity then steps from full at 0 s to 75% at 1 s, 50% at 1.25 s, 25% at 1.5 s and hidden at
     * 1.75 s.
     */
    private void showError(String time, String correct) {
        lblError.setText(String.format(JcaRes.get("investigation.editor.time.failed"), time, correct));
        Timeline tl = new Timeline(
                new KeyFrame( Duration.seconds(0), e-> lblError.setStyle("-fx-opacity: 100%") ),
                new KeyFrame( Duration.seconds(1), e-> lblError.setStyle("-fx-opacity: 75%") ),
                new KeyFrame( Duration.seconds(1.25), e-> lblError.setStyle("-fx-opacity: 50%") ),
                new KeyFrame( Duration.seconds(1.5), e-> lblError.setStyle("-fx-opacity: 25%") ),
                new KeyFrame( Duration.seconds(1.75), e-> lblError.setStyle("-fx-opacity: 0%") )
        );
        tl.play();
    }
    /**
     * Releases the read-only bindings of the previous investigation; a bound JavaFX property
     * throws if it is set directly, as setReadOnly does.
     */
    private void unbindReadonly() {
        butSave.disableProperty().unbind();
        lblReadOnly.visibleProperty().unbind();
        mainContent.disableProperty().unbind();
    }

    /**
     * Refreshes the four date and time fields from the incident's breach (start) and event-ended
     * values; each focus listener ends here so the fields show what the model holds.
     */
    private void updateDateFieldsFromModel(Incident incident){
        eventBeganDatePicker.setValue(incident.getDateBreachAsLocalDate());
        eventBeganTimePicker.setText(localTimeConverter.toString(incident.getDateBreachAsLocalTime()));
        eventEndedDatePicker.setValue(incident.getEventEndedDateAsLocalDate());
        eventEndedTimePicker.setText(localTimeConverter.toString(incident.getEventEndedDateAsLocalTime()));
    }

    @Override
    public void doSave() {
        // Saving is left to the interface's default implementation.
        IAssessmentEditor.super.doSave();
    }

    @FXML
    public void doSubmit() {
        Message.error( "Not Implemented", "Feature not implemented, yet." );
    }

    @Override
    public void setReadOnly(boolean readOnly, String reason) {
        // Save and the whole scrollable content are disabled together; a null reason keeps
        // whatever tooltip the read-only label already had.
        butSave.setDisable(readOnly);
        lblReadOnly.setVisible(readOnly);
        if ( reason != null ) {
            lblReadOnly.setTooltip(new Tooltip(reason));
        }
        mainContent.setDisable(readOnly);
    }

    @FXML
    public void doGotoInvestigation() {
        // The event is fired from this node, so handlers on its ancestors that listen for
        // SHOW_THRESHOLD_INVESTIGATION receive it as it bubbles up.
        fireEvent(new NavigatorEvent(NavigatorEvent.SHOW_THRESHOLD_INVESTIGATION));
    }
}
