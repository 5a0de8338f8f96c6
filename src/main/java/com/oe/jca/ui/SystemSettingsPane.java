/*
 * Builds the system settings screen as a tab pane inside a maskable wrapper, and the class is also
 * its own workspace controller. The constructor creates all seven settings panes. It adds a tab
 * for a pane only when that pane's feature property is true, so the tab field of a disabled
 * feature stays null. Each time the workspace loads the screen, the general pane is refreshed and
 * the role pane reloads its roles. The role pane also gets a hook that masks the whole screen
 * rather than only its own tab.
 */
package com.oe.jca.ui;

import com.oe.common.framework.workspace.IWorkspaceController;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.services.IPropertyService;
import com.oe.common.ui.IMaskable;
import com.oe.common.ui.MaskablePane;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

public class SystemSettingsPane implements IWorkspaceController {
	/**
	 * Wraps content and is the node handed out by getTopLevelNode, so turning on its mask covers
	 * every tab at once.
	 */
	private MaskablePane maskablePane;
	private BorderPane content = new BorderPane();
	
	private TabPane tabPane;
	private SettingsGeneralPane settingsGeneralPane;
	private RoleSettingsPane roleSettingsPane;
	private FormSettingsPane formSettingsPane;
	private MessagesSettingsPane messageSettingsPane;
	private LoginSettingsPane loginSettingsPane;
	private PasswordSettingsPane passwordSettingsPane;
	private AuditSettingsPane auditSettingsPane;
	
	private WorkspaceManager<String> wsm;
	
	private Tab generalTab;
	private Tab roleTab;
	private Tab formTab;
	private Tab messageTab;
	private Tab loginTab;
	private Tab passwordTab;
	private Tab auditTab;

	public SystemSettingsPane() {
		maskablePane = new MaskablePane(content);
		tabPane = new TabPane();
		content.setCenter(tabPane);
		// Users cannot close tabs, so the set of tabs shown depends only on the feature properties
		// read below.
		tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		settingsGeneralPane = new SettingsGeneralPane();
		roleSettingsPane = new RoleSettingsPane();
		// Mask requests from the role pane go through the inner class to the outer maskablePane,
		// which covers all tabs, not just the role tab.
		roleSettingsPane.setMaskableParent(new MaskableInterface());
		formSettingsPane = new FormSettingsPane();
		messageSettingsPane = new MessagesSettingsPane();
		loginSettingsPane = new LoginSettingsPane();
		passwordSettingsPane = new PasswordSettingsPane();
		auditSettingsPane = new AuditSettingsPane();
		
		// A feature whose property is not true leaves its tab out and its Tab field null, but the
		// matching pane has already been built above.
		IPropertyService prop = ServiceUtil.get(IPropertyService.class);
		if(prop.isTrue("feature.settings.general")) {
			generalTab = new Tab(JcaRes.get("system.settings.tab.general"), settingsGeneralPane.getTopLevelNode());
			generalTab.setClosable(false);
			tabPane.getTabs().add(generalTab);
		}
		if(prop.isTrue("feature.settings.roles")) {
			roleTab = new Tab(JcaRes.get("system.settings.tab.role"), roleSettingsPane.getTopLevelNode());
			tabPane.getTabs().add(roleTab);
		}
		if(prop.isTrue("feature.settings.forms")) {
			formTab = new Tab(JcaRes.get("system.settings.tab.form"), formSettingsPane.getTopLevelNode());
			tabPane.getTabs().add(formTab);
		}
		if(prop.isTrue("feature.settings.messages")) {
			messageTab = new Tab(JcaRes.get("system.settings.tab.message"), messageSettingsPane.getTopLevelNode());
			tabPane.getTabs().add(messageTab);
		}
		if(prop.isTrue("feature.settings.login")) {
			loginTab = new Tab(JcaRes.get("system.settings.tab.login"), loginSettingsPane.getTopLevelNode());
			tabPane.getTabs().add(loginTab);
		}
		if(prop.isTrue("feature.settings.password")) {
			passwordTab = new Tab(JcaRes.get("system.settings.tab.password"), passwordSettingsPane.getTopLevelNode());
			tabPane.getTabs().add(passwordTab);
		}
		if(prop.isTrue("feature.settings.audit")) {
			auditTab = new Tab(JcaRes.get("system.settings.tab.audit"), auditSettingsPane.getTopLevelNode());
			tabPane.getTabs().add(auditTab);
		}
	}

	public Node getTopLevelNode() {
		return maskablePane;
	}

	/**
	 * The screen acts as its own controller, so the workspace drives the lifecycle callbacks below
	 * on this same object.
	 */
	public IWorkspaceController<String> getWorkspaceController() {
		return this;
	}

	@Override
	public void setManager(WorkspaceManager manager) {
		wsm = manager;
	}

	@Override
	public void setRoot(Parent root) {}

	@Override
	public void onBeforeLoad() {}

	@Override
	public void onAfterLoad(Pane pane) {
		// Always refresh the page on load
		settingsGeneralPane.refresh();
		// Runs on every load, even for panes whose tab was left out by the feature properties.
		roleSettingsPane.getRoles();
	}

	@Override
	public void onBeforeUnload() {
	}

	@Override
	public void onAfterUnload() {
	}
	
	/**
	 * Adapts the outer maskablePane to IMaskable, so a child pane can mask the whole screen
	 * without holding the wrapper itself.
	 */
	private class MaskableInterface implements IMaskable {

		@Override
		public void setMaskEnabled(boolean enabled) {
			maskablePane.setMaskEnabled(enabled);
		}
		
	}

}
