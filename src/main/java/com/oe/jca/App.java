/*
 * Boots the JavaFX client in two stages. init() runs before any window exists and, in order,
 * registers a shutdown hook, reads the demo_mode argument, redirects log files for demo mode, and
 * creates the constant service. It then makes sure the user conf directory and properties file
 * exist, builds the property service and the Honeybadger error reporter, and registers every
 * service in ServiceUtil. start() installs a global uncaught-exception dialog, caches the screens
 * in a WorkspaceManager, and picks the first screen from the stored license key, EULA timestamp,
 * autologin credentials and auto-update switch, running server tasks where a login or version
 * check is needed. The public setBusy, reset, verify and gotoLoginScreen methods forward to the
 * main pane or workspace manager that start() creates.
 */
package com.oe.jca;

import com.oe.common.framework.Concerns;
import com.oe.common.framework.UncaughtExceptionDialog;
import com.oe.common.framework.UncaughtExceptionReporter;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.model.LoginContext;
import com.oe.common.reports.IReportGenerator;
import com.oe.common.reports.IReportService;
import com.oe.common.services.IConstService;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.PropertyService;
import com.oe.common.services.references.RoleReferenceService;
import com.oe.common.tasks.LoginAuthenticatedTask;
import com.oe.common.tasks.LoginUnauthenticatedTask;
import com.oe.common.util.EncDec;
import com.oe.common.util.FileUtil;
import com.oe.common.util.Message;
import com.oe.common.util.OsUtil;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.messenger.MessengerService;
import com.oe.jca.reports.JcaReportGenerator;
import com.oe.jca.reports.JcaReportService;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.services.JCAConstService;
import com.oe.jca.services.JcaDocumentManager;
import com.oe.jca.services.ServerPropertiesService;
import com.oe.jca.services.references.DepartmentService;
import com.oe.jca.services.references.LocationService;
import com.oe.jca.services.references.OrganizationService;
import com.oe.jca.tasks.VersionGetTask;
import com.oe.jca.ui.JcaMainPane;
import com.sun.javafx.application.LauncherImpl;

import io.honeybadger.reporter.config.StandardConfigContext;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Collections;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.swing.ImageIcon;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX App
 */
public class App extends Application {
	private static final Logger  log = LoggerFactory.getLogger (App.class); 
	/**
	 * Created in start() and exposed statically through getCurrentWorkspaceManager(); it stays
	 * null until start() has run.
	 */
	private static WorkspaceManager<String> wsm;
	private JCAConstService     constService;
	private IPropertyService propertyService;
	private JCAAppControlService appControlService;
	private ServerPropertiesService serverPropertiesService;
	private JcaReportService     reportService;
	private MessengerService     messengerService;
	private JcaReportGenerator   reportGenerator;
	private JcaMainPane mainPane;
	/**
	 * Both properties are bound to the stage's width and height in start(), so calling
	 * setStageWidth or setStageHeight after that throws, because JavaFX rejects set() on a bound
	 * property.
	 */
	public static DoubleProperty stageWidth = new SimpleDoubleProperty();
	public static DoubleProperty stageHeight = new SimpleDoubleProperty();
	
	/**
	 * Set once in init() from the launch arguments; it switches the log files, the properties file
	 * name, autologin decryption and the what's-new check.
	 */
	private static boolean demoMode;
	/**
	 * Only logged at startup here: a path under the working directory on Windows, a fixed
	 * application name on Mac, and left null on other systems.
	 */
	public  static String  startExecutable;

	/**
	 * Both are built in init() and stay null if that setup throws; the reporter is then passed as
	 * null to the uncaught-exception dialog.
	 */
	private StandardConfigContext honeyBadgerConfig;
	private UncaughtExceptionReporter honeyBadgerReporter;
	
	public static double getStageWidth ()
	{
		return stageWidth.get();
	}
	
	public static DoubleProperty stageWidthProperty ()
	{
		return stageWidth;
	}
	
	public static void setStageWidth (double width)
	{
		stageWidth.set (width);
	}
	
	public static double getStageHeight ()
	{
		return stageHeight.get();
	}
	
	public static DoubleProperty stageHeightProperty ()
	{
		return stageHeight;
	}
	
	public static void setStageHeight (double height)
	{
		stageHeight.set (height);
	}
	
	public static boolean isDemoMode ()
	{
		return demoMode;
	}
	
	@Override
	public void init ()
	{
		// The hook clears JcaDocumentManager's local cache when the JVM exits, which includes the
		// System.exit calls made later on failure paths.
		createShutDownHook ();
		// Matches the exact unnamed argument demo_mode; named --key=value parameters are not
		// searched.
		demoMode = getParameters().getUnnamed().contains ("demo_mode");
	
		// user.dir is the directory the JVM was started from, read here from the runtime bean's
		// copy of the system properties.
		String launcherPath = ManagementFactory.getRuntimeMXBean().getSystemProperties().get ("user.dir");
		
		if ( OsUtil.isWindows() )
		{
			startExecutable = launcherPath + File.separator + "JCAT.exe";
		}
		else
		if ( OsUtil.isMac() )
		{
			startExecutable = "Just Culture Assessment Tool";
		}
		
		// change the log file for demo mode
		if ( demoMode )
		{
			// Collections.list copies the appender enumeration into a list first, so removing a
			// console appender inside the loop does not disturb the iteration.
			for (Object appender : Collections.list (LogManager.getRootLogger().getAllAppenders()) )
			{
				if (appender instanceof FileAppender)
				{
					// Swaps the jca/logs path segment for jca_demo/logs, e.g.
					// /home/u/jca/logs/app.log becomes /home/u/jca_demo/logs/app.log, and
					// activateOptions reopens the appender on the new file; a path without that
					// segment is left unchanged.
					String path = Paths.get (((FileAppender) appender).getFile()).toString();
					((FileAppender) appender).setFile (path.replace(File.separator + "jca" + File.separator + "logs", File.separator + "jca_demo" + File.separator + "logs")); 
					((FileAppender) appender).activateOptions ();
				}
				else
				if ( appender instanceof ConsoleAppender )
				{
					// In demo mode console logging is dropped entirely.
					LogManager.getRootLogger().removeAppender ((Appender) appender);
				}
			}			
		}
		
		if ( demoMode ) log.warn ("Running in DEMO mode");
		
		log.warn ("Running the app from " + startExecutable);
		
		// set up constant first as the property service needs a val from here
		constService = new JCAConstService();
		// Must be registered before prepareConfDirectory runs, because that method fetches the
		// service back from ServiceUtil to find the user data path.
		ServiceUtil.put (IConstService.class, constService);
		
		// prepare the external configuration file
		try {
			// Any failure to create the directories or copy the properties file is fatal: the
			// message and stack trace go to stderr and the JVM exits with status 1.
			prepareConfDirectory();
		} catch (Exception ex) {
			System.err.println (ex.getMessage());
			ex.printStackTrace (System.err);
			System.exit (1);
		}
		
		// set up property service
		String userDataPath = constService.getUserDataPath();
		// With a user data path of /u, e.g., this gives /u/conf/client.properties, or
		// /u/conf/demo.properties in demo mode; prepareConfDirectory has already put the file
		// there.
		String propPath = userDataPath + File.separator + "conf" + File.separator + (isDemoMode() ? "demo.properties" : "client.properties"); 
		propertyService = new PropertyService (propPath);
		ServiceUtil.put (IPropertyService.class, propertyService);
		// The running version and build are written back and saved on every start, overwriting
		// whatever the copied file held.
		propertyService.put ("software.version", Integer.toString (JcaConst.SOFTWARE_VERSION_CURRENT));
		propertyService.put ("software.build", Integer.toString (JcaConst.SOFTWARE_BUILD));
		propertyService.save ();
		String apiUrl = propertyService.getOrDefault ("api.url", "");
		try {
			// The environment label is production only when api.url contains the production host
			// name, otherwise staging; with version 1 and build 44 it reads "staging v.1.44".
			String envStr = apiUrl.contains ("production-host.example") ? "production" : "staging";
			envStr += " v." + JcaConst.SOFTWARE_VERSION_CURRENT + "." + JcaConst.SOFTWARE_BUILD;
			honeyBadgerConfig = new StandardConfigContext();
			honeyBadgerConfig.setApiKey ("YOUR_HONEYBADGER_API_KEY").setEnvironment (envStr).setApplicationPackage ("com.oe.jca");
			honeyBadgerReporter = new UncaughtExceptionReporter (honeyBadgerConfig);
		} catch (Exception hbe) {
			// A failure to set up the reporter is only logged, and startup carries on without it.
			log.error ("Unable to start honeybadger because: ", hbe);
		}
		
		// set up everything else
		appControlService = new JCAAppControlService (this);
		ServiceUtil.put (JCAAppControlService.class, appControlService);
		reportService = new JcaReportService();
		reportService.init();
		ServiceUtil.put (IReportService.class, reportService);
		reportGenerator = new JcaReportGenerator();
		ServiceUtil.put (IReportGenerator.class, reportGenerator);
		ServiceUtil.put (OrganizationService.class, new OrganizationService());
		ServiceUtil.put (LocationService.class, new LocationService());
		ServiceUtil.put (DepartmentService.class, new DepartmentService());
		ServiceUtil.put(RoleReferenceService.class, new RoleReferenceService());
		ServiceUtil.put(HostServices.class, getHostServices());
		serverPropertiesService = new ServerPropertiesService();
		ServiceUtil.put(ServerPropertiesService.class, serverPropertiesService);
		messengerService = new MessengerService ();
		ServiceUtil.put(MessengerService.class, messengerService);		
	}
	
	/**
	 * Returns null before start() has created the manager.
	 */
	public static WorkspaceManager<String> getCurrentWorkspaceManager ()
	{
		return wsm;
	}
	
	private void createShutDownHook ()
	{
		// The hook runs on its own thread at JVM shutdown, so the cache is cleared on a normal
		// exit and on System.exit alike.
		Runtime.getRuntime().addShutdownHook (new Thread (()->JcaDocumentManager.inst().clearLocalCache ()));
	}
	
	@Override
	public void start (Stage stage) throws Exception
	{
		log.info ("JCA Client Started");
	
		// set exception error handler
		Thread.setDefaultUncaughtExceptionHandler (
			(thread, error) -> 
			{
				log.error ("Uncaught exception: " + error.getMessage(), error);
				String title = JcaRes.get ("message.type.internal.error");
				String header = JcaRes.get ("app.unexpected.error.header");
				String msg = JcaRes.get ("app.unexpected.error.msg");
				new UncaughtExceptionDialog (title, header, msg, honeyBadgerReporter, error).show();
			}
		);
		// Load WorkspaceManager and JcaMainPane
		wsm = new WorkspaceManager<String>(stage);
		appControlService.setWorkspaceManager (wsm);
		try {
			mainPane = new JcaMainPane (stage);
			// The main screen is cached from an already built node and controller, while the other
			// screens are loaded from FXML relative to this class with the app resource bundle. An
			// IOException from any of them lands in the catch below and exits with status 1.
			wsm.cache (JcaConst.SCREEN_MAIN, mainPane.getTopLevelNode(), mainPane.getWorkspaceController());
			wsm.cache (getClass(), JcaConst.SCREEN_EULA               , JcaConst.FXML_EULA, JcaRes.getBundle());
			wsm.cache (getClass(), JcaConst.SCREEN_LICENSE_KEY        , JcaConst.FXML_LICENSE_KEY, JcaRes.getBundle());
			wsm.cache (getClass(), JcaConst.SCREEN_LOGIN_INITIAL      , JcaConst.FXML_LOGIN_INITIAL, JcaRes.getBundle());
			wsm.cache (getClass(), JcaConst.SCREEN_LOGIN_PASSWORD     , JcaConst.FXML_LOGIN_PASSWORD, JcaRes.getBundle());
			wsm.cache (getClass(), JcaConst.SCREEN_LOGIN_OAUTH        , JcaConst.FXML_LOGIN_OAUTH, JcaRes.getBundle());
			wsm.cache (getClass(), JcaConst.SCREEN_LOGIN_SET_PASSWORD , JcaConst.FXML_LOGIN_SET_PASSWORD, JcaRes.getBundle());
			wsm.cache (getClass(), JcaConst.SCREEN_LOGIN_NEW_USER     , JcaConst.FXML_LOGIN_NEW_USER, JcaRes.getBundle());
			wsm.cache (getClass(), JcaConst.SCREEN_LOGIN_FORGOT       , JcaConst.FXML_LOGIN_FORGOT, JcaRes.getBundle());
			wsm.cache (getClass(), JcaConst.SCREEN_LOGIN_REJECTED     , JcaConst.FXML_LOGIN_REJECTED, JcaRes.getBundle());
			wsm.cache (getClass(), JcaConst.SCREEN_UPDATE_SUGGESTED   , JcaConst.FXML_UPDATE_SUGGESTED, JcaRes.getBundle());
			wsm.cache (getClass(), JcaConst.SCREEN_UPDATE_REQUIRED    , JcaConst.FXML_UPDATE_REQUIRED, JcaRes.getBundle());
			wsm.cache (getClass(), JcaConst.SCREEN_UPDATE_LAUNCH     , JcaConst.FXML_UPDATE_LAUNCH, JcaRes.getBundle());
			
			String licenseKey = propertyService.getOrDefault ("license.key", "");
			
			// if demo mode then support autologin, keeping the stored credentials encrypted
			String autologinUsername = propertyService.getOrDefault ("autologin.username", "");
			String autologinPassword = propertyService.getOrDefault ("autologin.password", "");
			if ( isDemoMode() )
			{
				// if the password is stored not encrypted, then encrypt it
				if ( !autologinPassword.isEmpty() && !autologinPassword.startsWith ("%$") )
				{
					propertyService.put ("autologin.password", "%$" + EncDec.encrypt (autologinPassword));
					propertyService.put ("autologin.username", "%$" + EncDec.encrypt (autologinUsername));
					propertyService.save ();
				}
				else if ( !autologinPassword.isEmpty() )
				{
					autologinPassword = EncDec.decrypt (autologinPassword.substring(2));
					autologinUsername = EncDec.decrypt (autologinUsername.substring(2));
				}
			}
			
			// if the auto update feature is turned off, go straight to the login screen,
			// otherwise check the versions first
			boolean autoUpdate = propertyService.getOrDefault ("feature.auto.update", "true").toLowerCase().equalsIgnoreCase ("true");
			
			// get the timestamp on the EULA had it been set
			long eulaTime = 0;
			try {
				// Any exception while reading or parsing the value leaves eulaTime at 0, which
				// sends the user to the EULA screen.
				eulaTime = Long.parseLong (propertyService.get ("eula.accepted"));
			} catch (Exception ex) {
				eulaTime = 0;
			}
			
			// now show either the license screen or the login screen
			if ( licenseKey.isEmpty() || licenseKey.length() < 20 ) 
			{
				wsm.show (JcaConst.SCREEN_LICENSE_KEY);
			}
			else if ( eulaTime <= 0 )
			{
				wsm.show (JcaConst.SCREEN_EULA);
			}
			// if we have autologin credentials, then let's go for the full login here
			// although autoUpdate may be turned off
			else if ( !autologinUsername.isEmpty() && !autologinPassword.isEmpty() )
			{
				// Autologin first logs in as the unauthenticated user computed by LoginContext and
				// then with the stored credentials; a failure at either step falls back to the
				// initial login screen. The version check is skipped on this path even when
				// auto-update is on.
				String username = LoginContext.inst().calcUnauthenticatedUserEmail();
				String password = LoginContext.inst().calcUnauthenticatedUserPassword();
				LoginUnauthenticatedTask unAuthTask = new LoginUnauthenticatedTask (username, password);
				// Copies into effectively final locals, because the variables above are reassigned
				// and so cannot be captured by the lambdas.
				String finalAutologinPassword = autologinPassword;
				String finalAutologinUsername = autologinUsername;
				unAuthTask.setOnSucceeded (
					eventAuthSuccess -> 
					{
						LoginAuthenticatedTask authTask = new LoginAuthenticatedTask (finalAutologinUsername, finalAutologinPassword);
						authTask.setOnSucceeded (eventSuccess -> {
							// Only after a full login does the main screen show, the server
							// properties refresh and the mailbox initialise.
							wsm.show (JcaConst.SCREEN_MAIN);
							serverPropertiesService.refresh();
							messengerService.initializeMailBox ();
						});
						authTask.setOnFailed (eventFailure -> {
							wsm.show (JcaConst.SCREEN_LOGIN_INITIAL);
						});
						TaskUtil.start (authTask);
					}
				);
				unAuthTask.setOnFailed (
					event -> 
					{
						wsm.show (JcaConst.SCREEN_LOGIN_INITIAL);
					}
				);
				TaskUtil.start (unAuthTask);
			}
			// now show either the auto-update screen (if feature switch on), or the login screen
			// you could be kicked out if auto update fails or the app needs to be updated
			else
			if ( autoUpdate == false )
			{
				wsm.show (JcaConst.SCREEN_LOGIN_INITIAL);
			}
			else
			{
				// The version check is chained inside the success handler, so it runs only after
				// the unauthenticated login has succeeded.
				String username = LoginContext.inst().calcUnauthenticatedUserEmail();
				String password = LoginContext.inst().calcUnauthenticatedUserPassword();
				LoginUnauthenticatedTask unAuthTask = new LoginUnauthenticatedTask (username, password);
				unAuthTask.setOnSucceeded (
					eventAuthSuccess -> 
					{
						VersionGetTask versionGetTask = new VersionGetTask();
						versionGetTask.setOnSucceeded (
							eventSuccess -> 
							{
								// The required version is tested first. Running version 1 with a
								// last required version of 2 forces the update screen; with last
								// required 1 and current 2 the update is only suggested; otherwise
								// the login screen shows.
								if ( JcaConst.SOFTWARE_VERSION_CURRENT < versionGetTask.getLastRequiredVersion() )
								{
									wsm.show (JcaConst.SCREEN_UPDATE_REQUIRED);
								}
								else if ( JcaConst.SOFTWARE_VERSION_CURRENT < versionGetTask.getCurrentVersion() )
								{
									wsm.show (JcaConst.SCREEN_UPDATE_SUGGESTED);
								}
								else
								{
									wsm.show (JcaConst.SCREEN_LOGIN_INITIAL);
								}
							}
						);
						versionGetTask.setOnFailed (
							eventFailure -> 
							{
								// cannot go any further
								String title = JcaRes.get ("message.type.error");
								// Without version information startup cannot go on, so the error
								// is shown and the app exits with status 1.
								String msg = JcaRes.get ("app.no.version");
								log.error (msg);
								Message.error (title, msg);
								System.exit (1);
							}
						);
						TaskUtil.start (versionGetTask);
					}
				);
				unAuthTask.setOnFailed (
					event -> 
					{
						// cannot go any further
						String title = JcaRes.get ("message.type.error");
						String msg = JcaRes.get ("app.no.connection");
						// Failing to reach the server as the unauthenticated user is fatal on this
						// path, unlike the autologin path, which falls back to the login screen.
						log.error ("Cannot connect to server.  Cannot log in as unauthenticated user.", event.getSource().getException());
						Message.error (title, msg);
						System.exit (1);
					}
				);
				TaskUtil.start (unAuthTask);
			}
		}
		catch (IOException e)
		{
			log.error (e.getMessage(), e); 
			System.exit (1);
		}
		
		// The workspace manager itself is the scene root; the task handlers registered above
		// switch screens on this same manager when they complete.
		Scene scene = new Scene (wsm);
		scene.getStylesheets().add ("style.css");
		scene.getStylesheets().add ("/com/oe/jca/dutyFlowchart.css");
		
		// set application icons
		String os = System.getProperty("os.name");
		// On Mac the icon goes on the dock through java.awt.Taskbar. Other systems get a stage
		// icon.
		if ( os != null && os.startsWith ("Mac") )
		    setDockIcon (); 
		else
		  stage.getIcons().add (new Image ("/image/jcaIcon.png")) ;
		
		stage.setTitle (JcaRes.get ("app.title"));
		stage.setScene (scene);
		// Opens at 1200x800 with a 900x700 minimum; fixPrefSize then ties the workspace's size to
		// the stage.
		stage.setWidth (1200);
		stage.setHeight (800);
		stage.setMinWidth (900);
		stage.setMinHeight (700);
		fixPrefSize (stage);
		// From here on the static size properties follow every resize of the stage.
		stageWidth.bind (stage.widthProperty());
		stageHeight.bind (stage.heightProperty());

		stage.show();
		stage.toFront(); 
		// route the close button through the app's own exit handling
		stage.setOnCloseRequest (
			event -> 
			{
				// Without consume(), JavaFX would close the stage regardless of what requestExit
				// decides.
				event.consume(); 
				appControlService.requestExit(); 
			}
		); 
		
		// check what's new once the rest of the app has been loaded
		// whatsNew for the demo version is turned off
		if ( isDemoMode() == false )
		{
			// runLater defers the check until after start() returns and the stage is showing.
			Platform.runLater (() -> appControlService.checkWhatsNew (false));  
		}
	}

	public void setBusy (boolean isBusy)
	{
		// This is a no-op until start() has built the main pane.
		if ( mainPane == null )
		{
			return;
		}

		mainPane.setBusy (isBusy);		
	}
	
	public void setBusy (boolean isBusy, String taskTitle)
	{
		// Same guard as the single-argument form: nothing happens before start() has built the
		// main pane.
		if ( mainPane == null )
		{
			return;
		}

		mainPane.setBusy (isBusy, taskTitle);		
	}	
	
	public void reset ()
	{
		// Unlike setBusy, there is no null check here, so this must only be called after start().
		mainPane.reset();
		JcaDocumentManager.inst().clearLocalCache ();
	}
	
	public void gotoLoginScreen ()
	{
		wsm.show (JcaConst.SCREEN_LOGIN_INITIAL);
	}
	
	public void verify (Concerns concerns)
	{
	  // Like reset, this needs the main pane built by start().
	  mainPane.verify (concerns);
	}
	
	private void fixPrefSize (Stage stage)
	{
		// bind the workspace's preferred size to the stage size, less the window decorations
		wsm.prefWidthProperty().bind (stage.widthProperty().subtract(16));
		// A 1200x800 stage, e.g., gives the workspace a preferred size of 1184x762; the 16- and
		// 38-pixel margins are fixed numbers, not measured from the real window decorations.
		wsm.prefHeightProperty().bind (stage.heightProperty().subtract (38));
	}
	
	private void setDockIcon () 
	{
		java.awt.Taskbar.getTaskbar();
		URL iconURL = App.class.getResource ("/image/jcaIcon.png");
		// Converts the classpath icon to an AWT image, because Taskbar takes a java.awt.Image
		// rather than a JavaFX one.
		java.awt.Image icon = new ImageIcon (iconURL).getImage();
		java.awt.Taskbar.getTaskbar().setIconImage (icon);
	}

	// make sure the user data and conf directories exist and that the properties
	// file has been copied there
	private void prepareConfDirectory () throws Exception
	{
		// Reads the constant service back from ServiceUtil, so init() must register it before
		// calling this method.
		IConstService constService = ServiceUtil.get (IConstService.class);
		
		// make sure that the user data path actually exists
		String userDataPath = constService.getUserDataPath();
		File userDataDir = new File (userDataPath);
		if ( !userDataDir.exists() )
		{
			userDataDir.mkdirs();
			// Success is judged by checking the directory again rather than by the result of
			// mkdirs, so a directory created by someone else in the meantime still counts.
			if ( !userDataDir.exists() || !userDataDir.isDirectory() )
			{
				throw new Exception ("Cannot create user data directory for properties.");
			}
		}
		
		// make sure that the conf dir exists within the user data dir
		File userConfDir = new File (userDataDir, "conf");
		if ( !userConfDir.exists() )
		{
			userConfDir.mkdirs();
			if ( !userConfDir.exists() )
			{
				throw new Exception ("Cannot create user conf directory for properties.");	
			}
		}
		
		// if the properties config file doesn't exist in this dir (or in demo mode)
		// then have it copied from the resources over to that dir
		File confFile = new File (userConfDir, isDemoMode() ? "demo.properties" : "client.properties");
		// In demo mode the bundled demo.properties is copied from resources on every start;
		// client.properties is copied only when it is absent, so an existing file is kept.
		if ( !confFile.exists() || isDemoMode() )
		{
			try {
				FileUtil.copyResourceToFile (this.getClass().getClassLoader(), isDemoMode() ? "demo.properties" : "client.properties", confFile);
			} catch (IOException iox) {
				// A copy failure becomes a plain Exception, which init() treats as fatal.
				throw new Exception ("Cannot copy client.properties file from resources to file system.");
			}
		}
	}
	
	/**
	 * LauncherImpl shows SplashScreen as the preloader while init() runs and then starts App.
	 */
	public static void main(String[] args) 
	{
		// let LauncherImpl launch the application
        LauncherImpl.launchApplication (App.class, SplashScreen.class, args);
	}
}
