/*
 * Keeps the current user's local project folders and drafts folder, and tracks the license state.
 * One instance is created when the class loads. It connects the presenter to a RestProjectServer
 * and then builds the user's folders under the home directory from the "project.home.path"
 * property and the presenter's current user ID. loginUser builds the paths again after login so
 * they follow the new user. The file and folder methods all work inside the folders that
 * checkCurrentUserDirs set, and checkLicense turns a login task's states into the license
 * property.
 */
package com.oe.common.project;

import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;
import com.oe.common.services.IConstService;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.tasks.LoginUnauthenticatedTask;
import com.oe.common.util.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectManager {

	private static final Logger log = LoggerFactory.getLogger(ProjectManager.class);

	public enum LicenseState {
		CHECKING, VALID, INVALID
	}

	public static final String DRAFTS_DIRNAME = "Drafts";

	/**
	 * The constructor runs during class initialization, so an exception thrown by the presenter or
	 * by the property lookup surfaces as a class initialization error.
	 */
	private static ProjectManager instance = new ProjectManager();

	private File projectsDir;

	private File draftsDir;

	private IConstService constService = ServiceUtil.get(IConstService.class);

	/**
	 * Stays INVALID until a task from checkLicense reports RUNNING or SUCCEEDED.
	 */
	private ObjectProperty<LicenseState> licenseState = new SimpleObjectProperty<>(LicenseState.INVALID);

	ProjectPresenter presenter = ProjectPresenter.inst();

	public LicenseState getLicenseState() {
		return licenseState.get();
	}

	public ObjectProperty<LicenseState> licenseStateProperty() {
		return licenseState;
	}

	public static ProjectManager inst() {
		return instance;
	}

	/**
	 * Calc file in user dir
	 * 
	 * @param prefix
	 *            File name without document suffix
	 */
	public File calcFile(String projectName, String prefix) {
		// For example, project "Alpha" and prefix "notes" resolve to projectsDir/Alpha/notes
		// followed by the configured document suffix.
		String fileName = projectName + File.separator + prefix + constService.getDocSuffix();
		return new File(projectsDir, fileName);
	}

	private ProjectManager() {
		presenter.setServer(new RestProjectServer());
		checkCurrentUserDirs();
	}

	public void checkCurrentUserDirs() {
		IPropertyService prop = ServiceUtil.get(IPropertyService.class);
		// The path is relative to the home directory, so "projects" and user "42" become
		// user.home/projects/42.
		String projectPath = Paths.get(prop.get("project.home.path"), presenter.getCurrentUserID()).toString();
		projectsDir = new File(System.getProperty("user.home"), projectPath);
		draftsDir = new File(projectsDir, DRAFTS_DIRNAME);
		// This also creates projectsDir as the parent folder. It ignores the return value, so
		// folders that already exist cause no error.
		draftsDir.mkdirs();
	}
	
	public void loginUser() throws NotLoggedInException {
		presenter.loginUser();
		// The user ID may change with login, so both folders are resolved again.
		checkCurrentUserDirs();
	}

	public LoginUnauthenticatedTask checkLicense() {
		String username = LoginContext.inst().calcUnauthenticatedUserEmail();
		String password = LoginContext.inst().calcUnauthenticatedUserPassword();
		LoginUnauthenticatedTask task = new LoginUnauthenticatedTask(username, password);
		// Only three worker states are mapped; READY, SCHEDULED and CANCELLED leave the license
		// state unchanged.
		task.stateProperty().addListener(new ChangeListener<Worker.State>() {
			@Override
			public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
				if (newValue.equals(Worker.State.RUNNING))
					licenseStateProperty().set(LicenseState.CHECKING);
				if (newValue.equals(Worker.State.SUCCEEDED))
					licenseStateProperty().set(LicenseState.VALID);
				if (newValue.equals(Worker.State.FAILED))
					licenseStateProperty().set(LicenseState.INVALID);
			}
		});
		// The task is returned without being started, and the caller must run it.
		return task;
	}

	/**
	 * Returns next untitled file
	 */
    public synchronized File getNextDraftFile() {
        String prefix = Res.get("model.untitled");
        // Tries names ending in -1, -2 and so on, and claims the first free one by creating it.
        // Because the method is synchronized, two threads in this JVM can't receive the same
        // number.
        for (int i = 1; i < (Integer.MAX_VALUE); i++) {
            String fn = prefix + "-" + i + constService.getDocSuffix();
            File file = new File(draftsDir, fn);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                    return file;
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                    // On an I/O failure it returns null, which the caller must handle.
                    return null;
                }
            }
        }
        return null;
    }

	public List<String> listProjectNames() {
		List<String> list = new ArrayList<>();
		// projectsDir must exist and be readable, because listFiles returns null otherwise.
		for (File f : projectsDir.listFiles()) {
			if (!f.isDirectory()) {
				continue;
			}
			// For example, "Drafts" is listed, while ".git" and "a.b" are skipped.
			if (f.getName().contains(".")) {
				// Skip directories whose name contains a dot
				continue;
			}
			list.add(f.getName());
		}
		return list;
	}

	public void create(String projectName) throws IOException {
		File project = new File(projectsDir, projectName);
		// A folder that already exists gets its own message, and the mkdirs check covers every
		// other failure to create it.
		if (project.exists()) {
			throw new IOException(Res.get("project.error.directory.exists"));
		}
		if (!project.mkdirs()) {
			throw new IOException(Res.get("project.error.cannot.create"));
		}
	}

	public File getProjectsDir() {
		return projectsDir;
	}

}
