/*
 * Routes application-level GUI requests (logout, exit, help and training links, the tutorial
 * video, the what's-new dialog) to the App, the document manager and the workspace manager. Logout
 * and exit follow one pattern: verify() gathers concerns from the App and stops with an error
 * dialog if there are any. Then docMgr.checkBusy is given a callback that closes all documents as
 * tasks and continues only when TaskUtil reports that the tasks finished. On failure the first
 * error is logged and the process exits with status 1. setWorkspaceManager must be called before
 * shutdown, logout or showScreen, because wsm starts unset.
 */
package com.oe.jca.services;

import com.oe.common.bundles.Res;
import com.oe.common.framework.Concerns;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.model.LoginContext;
import com.oe.common.reports.IReportService;
import com.oe.common.services.IPropertyService;
import com.oe.common.tasks.CommonTask;
import com.oe.common.ui.dialogs.WhatsNewDialog;
import com.oe.common.util.Message;
import com.oe.common.util.OsUtil;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.App;
import com.oe.jca.JcaConst;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.ui.mplayer.VideoPlayer;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application control service handles GUI interaction and application level
 * requests.
 */
public class JCAAppControlService {
  private static final Logger log = LoggerFactory
      .getLogger(JCAAppControlService.class);
  private App app;
  /**
   * Taken from the singleton once at construction; every close, dirty count and busy check goes
   * through this instance.
   */
  private JcaDocumentManager docMgr = JcaDocumentManager.inst();
  private WorkspaceManager<String> wsm;
  /**
   * Looked up once in the constructor and used for the exit-confirmation flag, the what's-new URL
   * and the save on shutdown; the show*Url methods look the service up again instead.
   */
  private final IPropertyService prop;

  //*****************************************************************************
  public JCAAppControlService(App app) {
    this.app = app;
    prop = ServiceUtil.get(IPropertyService.class);
  }

  //*****************************************************************************
  private void shutdown() {
    // Shutdown continues only when the workspace manager reports that it switched to the initial
    // login screen; a false result leaves the application running with nothing changed.
    if (wsm.show("LoginInitial")) {
      setBusy(true);
      docMgr.checkBusy(() -> {
        ObservableList<CommonTask> tasks = docMgr.closeAll();
        TaskUtil.startAllTasks(tasks, () -> {
          // Properties are saved and report files cleaned up before stopping the app, so both
          // happen while the process is still alive.
          prop.save();
          IReportService reportService = ServiceUtil.get(IReportService.class);
          reportService.cleanup();
          TaskUtil.stopApp();
        }, (errors) -> {
          setBusy(false);
          // Only the first error's exception is logged; the error callback reads index 0, so it
          // relies on receiving at least one error.
          log.error("Could not showdown gracefully because: ",
              errors.get(0).getException());
          String title = JcaRes.get("message.type.internal.error");
          String msg = JcaRes.get("appcontrol.shutdown.failed");
          Message.error(title, msg);
          System.exit(1);
        });
      });
    }
  } // END: shutdown

  //*****************************************************************************
  public void setBusy(boolean busy) {
    app.setBusy(busy);
  }

  //*****************************************************************************
  public void setBusy(boolean busy, String text) {
    app.setBusy(busy, text);
  }

  //*****************************************************************************
  public void requestLogout() {
    // A non-empty concern list shows the error and stops here, before any confirmation dialog is
    // shown.
    if (!verify("appcontrol.cannot.logout")) {
      return;
    }

    String title = JcaRes.get("appcontrol.logout.title");
    String header = JcaRes.get("appcontrol.logout.sure");
    String msg = buildConfirmationMessage();
    if (Message.confirm(title, header, msg)) {
      logout();
    }
  }

  //*****************************************************************************
  private void logout() {
    // If the current controller refuses to unload, logout is abandoned with no documents closed.
    if (wsm.unloadCurrentController()) {
      docMgr.checkBusy(() -> {
        setBusy(true, JcaRes.get("appcontrol.logout.masker"));
        ObservableList<CommonTask> tasks = docMgr.closeAll();
        TaskUtil.startAllTasks(tasks, () -> {
          // Login context, screen change and reset run on the JavaFX application thread; the
          // context is cleared before the login screen is shown.
          Platform.runLater(() -> {
            LoginContext.inst().clear();
            app.gotoLoginScreen();
          
            app.reset();
          });
          // This runs outside runLater, so the busy mask may clear before the queued screen change
          // has run.
          setBusy(false);
        }, (errors) -> {
          setBusy(false);
          log.error("Could not log out gracefully because: ",
              errors.get(0).getException());
          String title = JcaRes.get("message.type.internal.error");
          String msg = JcaRes.get("appcontrol.logout.failed");
          // The error dialog and the exit are both queued on the JavaFX application thread, so the
          // dialog appears before exit is called.
          Platform.runLater(() -> {
            Message.error(title, msg);
            System.exit(1);
          });
        });
      });
    }

  }

  //*****************************************************************************
  private String buildConfirmationMessage() {
    String msg;
    int count = docMgr.countDirty();
    // With three dirty documents the format string receives "3"; with none the message is empty,
    // so the confirmation shows only its title and header.
    if (count > 0) {
      msg = String.format(JcaRes.get("appcontrol.logout.with.open.docs"),
          Integer.toString(count));
    } else {
      msg = "";
    }
    return msg;
  } // END: buildConfirmationMessage()

  //*****************************************************************************
  public void requestExit() {
    log.info("requestExit() called.");

    if (!verify("appcontrol.cannot.exit")) {
      return;
    }

    // Confirmation is asked only when the property is true; otherwise shutdown starts directly.
    if (!prop.isTrue("appcontrol.confirm.exit")) {
      shutdown();
    } else {
      String title = Res.get("message.title.confirm");
      String msg = Res.get("appcontrol.confirm.exit");
      if (Message.confirm(title, msg)) {
        shutdown();
      }
    }
  } // END: requestExit

  //*****************************************************************************
  public void showDocument(String docPath) {
    HostServices hostServices = app.getHostServices();
    hostServices.showDocument(docPath);
  } // END: showDocument()

  //*****************************************************************************
  public void setWorkspaceManager(WorkspaceManager<String> workspaceManager) {
    wsm = workspaceManager;

  } // END: setWorkspaceManager()

  //*****************************************************************************
  public void showScreen(String key) {
    // The boolean result of show is ignored here, unlike in shutdown.
    wsm.show(key);

  } // END: showScreen()

  //*****************************************************************************
  public void showAcademy() {
    OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault(
        "academy.url", "https://www.vendor.example/online-training/"));
  } // END: showAcademy()

  //*****************************************************************************
  public void showHelp() {
    OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault(
        "help.url", "https://www.vendor.example/contact"));
  } // END: showHelp()

  //*****************************************************************************
  public void showDownload() {
    OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault(
        "download.url", "https://www.vendor.example/jcat-download"));
  } // END: showDownload()

  //*****************************************************************************
  public void showQuickStartGuide() {
    OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault(
        "quickstart.url",
        "https://www.vendor.example/wp-content/uploads/2017/12/JCAT_QuickStartGuide.pdf"));
  } // END: showQuickStartGuide()

  //*****************************************************************************
  public void showQuickStartTutorial() {
    new VideoPlayer(getClass().getResource(
        "/videos/JCAT Getting Started Tutorial v2b.mp4")).play();

  }

  //*****************************************************************************
  private boolean verify(String headerKey) {
    // Each call builds a fresh Concerns, so concerns from earlier requests never carry over.
    Concerns concerns = new Concerns();
    app.verify(concerns);
    if (concerns.isEmpty()) {
      return true;
    }

    String title = JcaRes.get("message.type.input.error");
    String header = JcaRes.get(headerKey);
    // The formatted concern list becomes the dialog body, and the caller's headerKey picks a
    // header that fits the refused action.
    String msg = concerns.format();
    Message.error(title, header, msg);
    return false;
  }

  //*****************************************************************************
  public void checkWhatsNew(boolean force) {
    String apiUrl = prop.getOrDefault("whatsnew.url", "");
    // An empty or missing property falls back to the built-in base URL.
    if (apiUrl.isEmpty()) {
      apiUrl = "https://www.vendor.example/jcat-updates";
    }

    // Dots in the version become underscores, so a version of "2.1" yields the base URL followed
    // by "-v2_1".
    String link = apiUrl + "-v" + JcaConst.EXTERNAL_VERSION_CURRENT.replace(".", "_");
    // The version text and the dialog are given the same SOFTWARE_BUILD.
    String version = String.format(JcaRes.get("home.version.full"),
        JcaConst.EXTERNAL_VERSION_CURRENT, JcaConst.SOFTWARE_BUILD);
    WhatsNewDialog dialog = new WhatsNewDialog(version,
        JcaConst.SOFTWARE_BUILD, link);
    // force is passed through so that showIfNeeded can show the dialog even when it would
    // otherwise skip it.
    dialog.showIfNeeded(force);

  }

} // END: class
