/*
 * Central constants for the client: screen ids paired with their FXML files, version numbers,
 * stylesheet paths, CSS style class names, yes/no graph markers, and limits for scheduling and
 * file attachments.
 */
package com.oe.jca;

public class JcaConst
{
	/**
	 * Each SCREEN_ id is the key given to the workspace manager's cache and show calls, and its
	 * FXML_ counterpart names the file loaded for it. App caches the main screen from a built pane
	 * rather than FXML_MAIN, and does not cache SCREEN_DEV, SCREEN_LOGIN or SCREEN_SELF.
	 */
	public static final String SCREEN_DEV            = "Dev";
	public static final String SCREEN_EULA           = "Eula";
	public static final String SCREEN_LICENSE_KEY    = "LicenseKey";
	public static final String SCREEN_LOGIN          = "login";
	public static final String SCREEN_LOGIN_FORGOT   = "LoginForgot";
	public static final String SCREEN_LOGIN_INITIAL  = "LoginInitial";
	public static final String SCREEN_LOGIN_NEW_USER = "LoginNewUser";
	public static final String SCREEN_LOGIN_OAUTH    = "LoginOauth";
	public static final String SCREEN_LOGIN_PASSWORD = "LoginPassword";
	public static final String SCREEN_LOGIN_SET_PASSWORD = "LoginSetPassword";
	public static final String SCREEN_LOGIN_REJECTED = "LoginRejected";
	public static final String SCREEN_MAIN 			= "main";
	public static final String SCREEN_SELF 			 = "SelfEditor";
	public static final String SCREEN_UPDATE_LAUNCH  = "UpdateLaunch";
	public static final String SCREEN_UPDATE_REQUIRED    = "UpdateRequired";
	public static final String SCREEN_UPDATE_SUGGESTED   = "UpdateSuggested";

	public static final String FXML_DEV            = "Dev.fxml";	
	public static final String FXML_EULA           = "Eula.fxml";
	public static final String FXML_LICENSE_KEY    = "LicenseKey.fxml";
	public static final String FXML_LOGIN          = "login.fxml";
	public static final String FXML_LOGIN_FORGOT   = "LoginForgot.fxml";
	public static final String FXML_LOGIN_INITIAL  = "LoginInitial.fxml";
	public static final String FXML_LOGIN_NEW_USER = "LoginNewUser.fxml";
	public static final String FXML_LOGIN_OAUTH    = "LoginOauth.fxml";
	public static final String FXML_LOGIN_PASSWORD = "LoginPassword.fxml";
	public static final String FXML_LOGIN_SET_PASSWORD = "LoginSetPassword.fxml";
	public static final String FXML_LOGIN_REJECTED = "LoginRejected.fxml";
	public static final String FXML_MAIN 			    = "main.fxml";
	public static final String FXML_SELF 			    = "selfEditor.fxml";
	public static final String FXML_UPDATE_LAUNCH    = "UpdateLaunch.fxml";
	public static final String FXML_UPDATE_REQUIRED  = "UpdateRequired.fxml";
	public static final String FXML_UPDATE_SUGGESTED = "UpdateSuggested.fxml";
		
  // main file suffix
  public static final String JCA_DOC_SUFFIX       = ".jca.xml";

  // document version
  public static int DOC_VERSION_CURRENT  = 1;
  
  /**
   * App compares this with the server's last required and current versions to choose the update
   * screens, and saves it and SOFTWARE_BUILD to the properties file; both also form the
   * error-report environment, e.g. v.1.44.
   */
  public static final int SOFTWARE_VERSION_CURRENT  = 1;
  public static final int SOFTWARE_BUILD            = 44;
  /**
   * This display string is separate from the integer version used in those comparisons.
   */
  public static final String EXTERNAL_VERSION_CURRENT = "1.4";

  // style settings for main window
  public static final String JCA_MAIN_CSS = "/com/oe/jca/main.css";
  /**
   * App adds this stylesheet by the same literal path instead of through this constant.
   */
  public static final String JCA_FLOW_CSS = "/com/oe/jca/dutyFlowchart.css";

  //  Used for yes/no 
  public static final String GRAPH_YES = "Y";
  public static final String GRAPH_NO = "N";
  
  // css Settings
  public static final String CSS_LABEL_SECTION_TITLE     = "label-section-title";
  public static final String CSS_TEXTFIELD_JCA           = "textfield-jca";
  public static final String CSS_TITLED_PANE_FIELD       = "titled-pane-field";
  public static final String CSS_SEPARATOR_INVISIBLE     = "separator-invisible";
  public static final String CSS_COMBOBOX_FORM           = "combo-box-form";
  public static final String CSS_BUTTON_BLUE             = "button-blue";

  // settings for schedulers
  public static final long    SCHEDULE_INTERVAL  = 5L * 60L;
  
  // setting for file upload
  public static final long MAX_ATTACH_FILESIZE = 1024L * 1024L * 190L;
  
}
