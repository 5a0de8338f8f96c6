/*
 * Lets the logged-in user view and edit their own employee record and reset their password.
 * onAfterLoad fetches the record in a background task and stores it in currentUser, plus a deep
 * copy in originalUser. A change listener on currentUser binds the name fields, the name label and
 * the photo label to whichever record is current, and unbinds the one before it. On unload, the
 * record is saved if it no longer equals the copy. Resetting the password takes two steps:
 * doSendToken requests a token for the user's email, and doSetPassword sends that token with a new
 * password typed twice. Each task turns the app's busy state on while running and off on success
 * or failure, and reports failures through Message.error.
 */
package com.oe.jca.ui.navigator;

import com.oe.common.framework.workspace.IWorkspaceController;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.model.LoginContext;
import com.oe.common.tasks.LoginSetPasswordTask;
import com.oe.common.tasks.RequestNewPasswordTask;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.App;
import com.oe.jca.auth.AccessControl;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.tasks.EmployeeGetTask;
import com.oe.jca.tasks.EmployeeWriteTask;
import com.oe.jca.ui.components.Base64ImageLabel;
import com.oe.jca.util.PhotoUtil;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelfEditor extends VBox implements IWorkspaceController {
  private static final Logger log = LoggerFactory.getLogger(SelfEditor.class);

  /**
   * Looked up once in the constructor, then used by every task's busy handling.
   */
  private JCAAppControlService appControlService;
  private WorkspaceManager<String> wsm;
  private ObjectProperty<EmployeeInfo> currentUser;
  /**
   * A deep copy of the record as last read or saved, compared with currentUser on unload to decide
   * whether to save. It is null when no record could be read.
   */
  private ObjectProperty<EmployeeInfo> originalUser;
  /**
   * A single instance is kept so that the same listener can be removed from the old record's photo
   * property. Removal only works with the instance that was added.
   */
  private final ChangeListener<String> photoChangeListener = new PhotoChangeListener();
  /**
   * Created once, in initialize, and put in place of profileImageView inside that view's HBox.
   */
  private Base64ImageLabel base64ImageLabel;

  @FXML
  private Label employeeName;
  @FXML
  private TextField firstNameTextField;
  @FXML
  private TextField lastNameTextField;
  @FXML
  private ImageView profileImageView;
  @FXML
  private HBox photoBox;
  @FXML
  private TextField tokenTextField;
  @FXML
  private PasswordField password1Value;
  @FXML
  private PasswordField password2Value;

  public SelfEditor(WorkspaceManager<String> wsm) {
    this.wsm = wsm;
    appControlService = ServiceUtil.get(JCAAppControlService.class);
    // The listener uses @FXML fields that are only injected by the load below, so currentUser must
    // stay null until the load has finished.
    currentUser = new SimpleObjectProperty(null);
    currentUser.addListener(new CurrentUserChangeListener());
    originalUser = new SimpleObjectProperty(null);

    new FxmlHelper(this, "/com/oe/jca/selfEditor.fxml")
        .root(this)
        .controller(this)
        .resources(JcaRes.getBundle())
        .load();
  }

  @FXML
  private void doSaveUser() {
    // In demo mode, or with no user read, nothing is written and no busy state is shown.
    if(App.isDemoMode() || currentUser.get() == null) {
      return;
    }
    // The task writes the very record the text fields are bound to, so it includes every unsaved
    // edit.
    EmployeeWriteTask task = new EmployeeWriteTask(currentUser.get());
    task.setOnRunning((wse) -> {
      appControlService.setBusy(true, JcaRes.get("self.edit.pane.busy.write"));
    });
    task.setOnSucceeded((wse) -> {
      appControlService.setBusy(false);
      // The copy is refreshed after a successful write, so a later unload finds no difference and
      // does not write again.
      originalUser.set(currentUser.get().deepCopy());
    });

    task.setOnFailed((wse) -> {
      appControlService.setBusy(false);
      String msg = JcaRes.get("self.edit.pane.write.failed");
      Message.error(task, msg);
    });
    TaskUtil.start(task);
  }

  @FXML
  private void doSendToken() {
    if(App.isDemoMode()) {
      return;
    }

    // The token request goes to the login account's email, and the success message shows that same
    // address.
    String email = LoginContext.inst().getAuthUser().getUser().getEmail();
    RequestNewPasswordTask task = new RequestNewPasswordTask(email);
    task.setOnRunning((wse) -> {
      appControlService.setBusy(true, JcaRes.get("self.edit.pane.request.sending"));
    });
    task.setOnSucceeded((wse) -> {
      appControlService.setBusy(false);
      String requestSucceeded = String.format(JcaRes.get("self.edit.pane.request.succeeded"), email);
      Message.info(JcaRes.get("message.type.info"), requestSucceeded);
    });

    task.setOnFailed((wse) -> {
      appControlService.setBusy(false);
      String requestFailed = JcaRes.get("self.edit.pane.request.failed");
      Message.error(task, requestFailed);
    });
    TaskUtil.start(task);
  }

  @FXML
  private void doSetPassword() {
    // The trimmed values are written back into the fields, so the user sees exactly what is
    // checked and sent. A password made only of spaces becomes empty and is rejected below.
    tokenTextField.setText(tokenTextField.getText().trim());
    password1Value.setText(password1Value.getText().trim());
    password2Value.setText(password2Value.getText().trim());

    String title = JcaRes.get("message.type.input.error");
    // The checks run in this order: token, first password, second password, then whether they
    // match. The first one that fails shows an error, focuses its field and stops.
    if (tokenTextField.getText().isEmpty()) {
      String msg = JcaRes.get("self.edit.pane.token.required");
      Message.error(title, msg);
      tokenTextField.requestFocus();
      return;
    }
    if (password1Value.getText().isEmpty()) {
      String msg = JcaRes.get("self.edit.pane.password1.required");
      Message.error(title, msg);
      password1Value.requestFocus();
      return;
    }
    if (password2Value.getText().isEmpty()) {
      String msg = JcaRes.get("self.edit.pane.password2.required");
      Message.error(title, msg);
      password2Value.requestFocus();
      return;
    }
    if (!password1Value.getText().equals(password2Value.getText())) {
      String msg = JcaRes.get("self.edit.pane.match.failed");
      Message.error(title, msg);
      // On a mismatch both password fields are cleared and the token is kept, so only the
      // passwords have to be typed again.
      password1Value.setText("");
      password2Value.setText("");
      password1Value.requestFocus();
      return;
    }
    // The request carries the token, the login account's email and the first password.
    LoginSetPasswordTask task = new LoginSetPasswordTask(tokenTextField.getText(),
        LoginContext.inst().getAuthUser().getUser().getEmail(),
        password1Value.getText());
    task.setOnRunning((wse) -> {
      appControlService.setBusy(true, JcaRes.get("self.edit.pane.request.sending"));
    });
    task.setOnSucceeded((wse) -> {
      // All three fields are cleared only on success. On failure they keep their values, so the
      // user can retry.
      tokenTextField.setText("");
      password1Value.setText("");
      password2Value.setText("");
      appControlService.setBusy(false);
      String dialogTitle = JcaRes.get("message.type.info");
      String msg = JcaRes.get("self.edit.pane.set.password.successful");
      Message.info(dialogTitle, msg);
    });
    task.setOnFailed((wse) -> {
      appControlService.setBusy(false);
      String msg = JcaRes.get("self.edit.pane.set.password.failed");
      Message.error(task, msg);
    });
    TaskUtil.start(task);
  }

  @Override
  public void setManager(WorkspaceManager workspaceManager) {
    // Replaces the manager that was given to the constructor.
    this.wsm = workspaceManager;
  }

  @Override
  public void setRoot(Parent root) {

  }

  @Override
  public void onBeforeLoad() {
  }

  @Override
  public void onAfterLoad(Pane pane) {
    // Reads the record of the person linked to the logged-in user.
    EmployeeGetTask task = new EmployeeGetTask(LoginContext.inst().getAuthUser().getUser().getPerson().getId());
    task.setOnRunning((wse) -> {
      appControlService.setBusy(true, JcaRes.get("self.edit.pane.busy"));
      // Setting null while the task runs unbinds the fields from any earlier record before the new
      // one arrives.
      currentUser.set(null);
    });
    task.setOnSucceeded((wse) -> {
      appControlService.setBusy(false);
      // Setting currentUser runs the listener that binds the fields to this record. The deep copy
      // is kept apart from it, so edits made in the fields do not reach the copy.
      currentUser.set(task.getValue());
      originalUser.set(task.getValue().deepCopy());
    });

    task.setOnFailed((wse) -> {
      appControlService.setBusy(false);
      // With both values null, onBeforeUnload skips saving.
      currentUser.set(null);
      originalUser.set(null);
      String msg = JcaRes.get("self.edit.pane.get.failed");
      Message.error(task, msg);
    });
    TaskUtil.start(task);
  }

  @Override
  public void onBeforeUnload() {
    // nothing was loaded if the user could not be fetched
    if (originalUser.get() != null && !originalUser.get().equals(currentUser.get())) {
      doSaveUser();
    }
    // Only the name label is unbound here. The text fields stay bound to the record until
    // currentUser changes.
    employeeName.textProperty().unbind();
  }

  @Override
  public void onAfterUnload() {
    // Shows the current record's photo, or an empty image when there is no record or no photo.
    updateBase64ImageLabel();
  }

  public IWorkspaceController getWorkspaceController() {
    return this;
  }

  public void doChoosePhoto() {
    EmployeeInfo employee = currentUser.get();
    if (employee == null) {
      log.error("Cannot set photo on a null employee.");
      return;
    }
    try {
      // Any exception from choosing the photo is shown to the user together with its message, and
      // is not thrown further.
      PhotoUtil.choosePhoto(employee);
    } catch (Exception ex) {
      String title = JcaRes.get("message.type.error");
      String msg = JcaRes.get("employee.edit.pane.photo.cannot.save");
      Message.error(title, msg, ex.getMessage());
    }
  }

  public void doClearPhoto() {
    EmployeeInfo employee = currentUser.get();
    // The label is cleared even when there is no record. The record's photo becomes an empty
    // string, which updateBase64ImageLabel treats as having no photo.
    base64ImageLabel.setImage("");
    if (employee != null) {
      employee.setPhoto("");
    }
  }

  public void initialize() {
    if (base64ImageLabel == null) {
      // The label shows this glyph at 80 by 80 while no image is set.
      base64ImageLabel = new Base64ImageLabel("\ue004", 80, 80);
      base64ImageLabel.setMinSize(80, 80);
      base64ImageLabel.setContentDisplay(ContentDisplay.TEXT_ONLY);
      base64ImageLabel.getStyleClass().add("profile-image");
      // Accepting COPY while something is dragged over the label lets it be offered as a drop
      // target.
      base64ImageLabel.setOnDragOver((event) -> {
        event.acceptTransferModes(TransferMode.COPY);
      });
      base64ImageLabel.setOnDragExited((event) -> {
        // When a drag leaves the label, it shows the record's photo again, or falls back to the
        // glyph when the photo is null.
        if (currentUser.get().getPhoto() != null) {
          base64ImageLabel.setImage(currentUser.get().getPhoto());
        } else {
          base64ImageLabel.setText("\ue004");
        }
      });
    }

    // On the first call profileImageView is swapped out for the photo label. After that it has no
    // parent, so later calls from the user listener skip this block and the label is not added
    // twice.
    Parent parent = profileImageView.getParent();
    if (parent instanceof HBox) {
      HBox parentHBox = (HBox) parent;
      parentHBox.getChildren().remove(profileImageView);
      parentHBox.getChildren().add(0, base64ImageLabel);
    }
    // Pressing Enter moves focus from the token field to the first and then the second password
    // field, selecting the text so that typing replaces it. Pressing Enter in the last field
    // submits. Each setOnKeyReleased call replaces any earlier handler, so repeated calls to
    // initialize do not stack handlers.
    tokenTextField.setOnKeyReleased((KeyEvent t) -> {
      if (t.getCode() == KeyCode.ENTER) {
        t.consume();
        password1Value.selectAll();
        password1Value.requestFocus();
      }
    });
    password1Value.setOnKeyReleased((KeyEvent t) -> {
      if (t.getCode() == KeyCode.ENTER) {
        t.consume();
        password2Value.selectAll();
        password2Value.requestFocus();
      }
    });
    password2Value.setOnKeyReleased((KeyEvent t) -> {
      if (t.getCode() == KeyCode.ENTER) {
        t.consume();
        doSetPassword();
      }
    });
  }

  private void updateBase64ImageLabel() {
    // A photo is shown only when there is a record and its photo is neither null nor empty. In
    // every other case the image is set to an empty string.
    if (currentUser.get() != null && currentUser.get().getPhoto() != null && !currentUser.get().getPhoto().isEmpty()) {
      base64ImageLabel.setImage(currentUser.get().getPhoto());
    } else {
      base64ImageLabel.setImage("");
    }
  }

  private class PhotoChangeListener implements ChangeListener<String> {
    @Override
    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
      // Runs whenever the bound record's photo changes, for example after doClearPhoto.
      updateBase64ImageLabel();
    }
  }

  private class CurrentUserChangeListener implements ChangeListener<EmployeeInfo> {
    @Override
    public void changed(ObservableValue<? extends EmployeeInfo> observable, EmployeeInfo oldValue, EmployeeInfo newValue) {
      // unbind
      if (oldValue != null) {
        // The old record is unbound first. A text field can be bound both ways to several
        // properties at once, so without this, edits would still reach the previous record.
        employeeName.textProperty().unbind();
        firstNameTextField.textProperty().unbindBidirectional(oldValue.firstNameProperty());
        lastNameTextField.textProperty().unbindBidirectional(oldValue.lastNameProperty());
        oldValue.photoProperty().removeListener(photoChangeListener);
      }

      // bind
      if (newValue != null) {
        // Inside the listener, currentUser.get() returns the same object as newValue.
        employeeName.textProperty().bind(currentUser.get().fullNameAsSubtitleProperty());
        firstNameTextField.textProperty().bindBidirectional(newValue.firstNameProperty());
        lastNameTextField.textProperty().bindBidirectional(newValue.lastNameProperty());
        newValue.photoProperty().addListener(photoChangeListener);

        // initialize makes sure the photo label exists before updateBase64ImageLabel uses it.
        initialize();
        updateBase64ImageLabel();
        configAccess();
      }
    }
  }

  private void configAccess() {
    // The same write-access check, run against the current record, decides whether both name
    // fields and the photo box are enabled.
    firstNameTextField.setDisable(!AccessControl.hasAccess("user", "personal_profile_write", currentUser.get()));
    lastNameTextField.setDisable(!AccessControl.hasAccess("user", "personal_profile_write", currentUser.get()));
    photoBox.setDisable(!AccessControl.hasAccess("user", "personal_profile_write", currentUser.get()));
  }
}
