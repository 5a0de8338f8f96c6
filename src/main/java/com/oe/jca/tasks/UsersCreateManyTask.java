package com.oe.jca.tasks;

import com.oe.common.framework.Concerns;
import com.oe.common.model.Role;
import com.oe.common.model.User;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.TextUtil;
import com.oe.jca.model.AccountUser;
import com.oe.jca.model.DepartmentManager;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.model.EmployeeManager;
import com.oe.jca.model.LocationManager;
import com.oe.jca.model.OrganizationManager;
import com.oe.jca.model.RoleManager;
import com.oe.jca.model.UserManager;
import com.oe.jca.model.references.Department;
import com.oe.jca.model.references.Location;
import com.oe.jca.model.references.Organization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.util.Callback;

import javax.swing.tree.DefaultMutableTreeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This creates multiple employees. The account users are verified, arranged into a tree
 * of managers and employees, and then each one is written to the server.
 * 
 * Returns the list of employees created.
 * 
 *
 */
public class UsersCreateManyTask extends CommonTask<List<EmployeeInfo>> {
	private static final Logger log = LoggerFactory.getLogger(UsersCreateManyTask.class);
	private List<AccountUser> accountUsers;
	private boolean sendNewUserRequests;
	private boolean automaticallyApproveNewUsers;
	
	/**
	 * Constructor.
	 * 
	 * @param accountUsers List of account users to create.
	 * @param sendNewUserRequests If true then send new user requests to each new user.
	 * @param automaticallyApproveNewUsers If true then automatically approve each new user.
	 */
	public UsersCreateManyTask(List<AccountUser> accountUsers,
			                   boolean sendNewUserRequests,
			                   boolean automaticallyApproveNewUsers) {
		super("UsersCreateManyTask", "create");
		this.accountUsers = accountUsers;
		this.sendNewUserRequests = sendNewUserRequests;
		this.automaticallyApproveNewUsers = automaticallyApproveNewUsers;
	}

	/**
	 * Creates a list of users.
	 * 
	 * @throws Exception (in the case of any failure).
	 * 
	 * @return the newly created employees.
	 */
	@Override
	public List<EmployeeInfo> call() throws Exception {
		// Every check runs and adds to the same Concerns, so all problems are logged together
		// before the task aborts.
		Concerns concerns = new Concerns();
		verify(concerns, accountUsers);
		if (concerns.notEmpty()) {
			// Nothing is created if any of the user data is invalid.
			log.error("Account configuration has the following issues:");
			log.error(concerns.format());
			throw new Exception("Creation of multiple users aborted because user data was not valid.");
		}
		// An empty list has no tree, and there is no one to create.
		if (accountUsers.isEmpty()) {
			return new ArrayList<EmployeeInfo>();
		}

		// These caches are filled before createEmployee, which resolves organization, location and
		// department names through them.
		DepartmentManager.inst().init();
		LocationManager.inst().init();
		OrganizationManager.inst().init();

		DefaultMutableTreeNode tree = toTree(accountUsers);
		// Logs each email in breadth-first order, which is the same order used for writing below.
		visit(tree, (accountUser) -> {
			return print(accountUser);
		});

		// Employees created so far. Used to resolve the managers of later employees
		// during the bulk load.
		List<EmployeeInfo> createdEmployees = new ArrayList<EmployeeInfo>();
		List<String> failedEmails = new ArrayList<String>();
		// Breadth-first order writes a manager before the people under it, so findByEmail in
		// createEmployee can already see that manager in createdEmployees.
		visit(tree, (au) -> {
			try {
				EmployeeInfo employee = createEmployee(createdEmployees, au);
				EmployeeWriteTask task = new EmployeeWriteTask(employee);
				EmployeeInfo createdEmployee = task.call();
				createdEmployees.add(createdEmployee);
			} catch (Exception ex) {
				failedEmails.add(au.getEmail());
			}
			return null;
		});

		if (failedEmails.size() > 0) {
			String msg = "Unable to create employees: " + TextUtil.formatList(failedEmails, ", ");
			throw new Exception(msg);
		}

		// Only users with a non-empty role get a request. Users without a role are still created
		// as employees.
		if (sendNewUserRequests) {
			// Send all new user requests.
			List<AccountUser> requested = accountUsers.stream()
					                          .filter(x -> !x.getRole().isEmpty())
					                          .collect(Collectors.toList());
			List<String> emails = requested.stream()
					                          .map(AccountUser::getEmail)
					                          .collect(Collectors.toList());
			UserRequestManyTask userRequestManyTask = new UserRequestManyTask(emails);
			userRequestManyTask.call();

			if (automaticallyApproveNewUsers) {
				// Reloaded after the requests so that users who were just requested can be looked
				// up by email.
				RoleManager.inst().init();
				UserManager.inst().init();

				// Automatically approve each new user; e-mails and ids come from the same rows.
				List<AccountUser> approved = requested.stream()
						                                .filter(au -> (UserManager.inst().get(au.getEmail()) != null))
						                                .collect(Collectors.toList());
				List<String> approveEmails = approved.stream()
						                                .map(AccountUser::getEmail)
						                                .collect(Collectors.toList());
				List<Long> approveUserIds = approved.stream()
						                                .map(au -> UserManager.inst().get(au.getEmail()).getId())
						                                .collect(Collectors.toList());
				UserApproveManyTask userApproveManyTask = new UserApproveManyTask(approveEmails, approveUserIds);

				userApproveManyTask.call();
			}
		}

		return createdEmployees;
	}

	/**
	 * Returns Void so it fits the Callback signature used by visit.
	 */
	private static Void print(AccountUser accountUser) {
		log.info(accountUser.getEmail());
		return null;
	}
	
	/**
	 * Walks the root first and then each level in turn. The callback's return value is ignored.
	 * Every node must hold an AccountUser.
	 */
	private static void visit(DefaultMutableTreeNode root, Callback<AccountUser, Void> callback) {
		@SuppressWarnings("unchecked")
		Enumeration<DefaultMutableTreeNode> en = (Enumeration) root.breadthFirstEnumeration();
		while (en.hasMoreElements()) {
			DefaultMutableTreeNode node = en.nextElement();
			AccountUser au = (AccountUser) node.getUserObject();
			callback.call(au);
		}
	}

	@SuppressWarnings("unused")
	private static void visitNode(DefaultMutableTreeNode root, Callback<DefaultMutableTreeNode, Void> callback) {
		@SuppressWarnings("unchecked")
		Enumeration<DefaultMutableTreeNode> en = (Enumeration) root.breadthFirstEnumeration();
		while (en.hasMoreElements()) {
			DefaultMutableTreeNode node = en.nextElement();
			callback.call(node);
		}
	}

	/**
	 * Builds the employee only in memory; the caller does the write. getOrganization, getLocation,
	 * getDepartment, getManager and getRole must not be null, because isEmpty is called on them.
	 */
	private static EmployeeInfo createEmployee(List<EmployeeInfo> existing, AccountUser accountUser) {
		EmployeeInfo e = new EmployeeInfo();
		
		// When the email belongs to a user that has a person, the employee takes that person's id.
		// Otherwise the id stays unset.
		User user = UserManager.inst().get(accountUser.getEmail());
		if (user != null && user.getPerson() != null) {
			e.setId(user.getPerson().getId());
		}

		e.setFirstName(accountUser.getFirstName());
		e.setLastName(accountUser.getLastName());
		e.setEmail(accountUser.getEmail());
		e.setNumber(accountUser.getNumber());
		e.setTitle(accountUser.getTitle());

		e.setDateHired(accountUser.convertDateHired());

		if (!accountUser.getOrganization().isEmpty()) {
			// The organization is looked up by name. If it is found we'll grab
			// the id that goes with it.
			Organization org = OrganizationManager.inst().get(accountUser.getOrganization());
			// An unknown name is sent as a name-only Organization with no id.
			if (org == null) {
				e.setOrganization(new Organization(accountUser.getOrganization()));
			} else {
				e.setOrganization(new Organization(org.getId(), accountUser.getOrganization()));
			}
		}

		if (!accountUser.getLocation().isEmpty()) {
			// Same as organization.
			Location loc = LocationManager.inst().get(accountUser.getLocation());
			if (loc == null) {
				e.getLocations().add(new Location(accountUser.getLocation()));
			} else {
				e.getLocations().add(new Location(loc.getId(), accountUser.getLocation()));
			}
		}

		if (!accountUser.getDepartment().isEmpty()) {
			// Same as organization.
			Department d = DepartmentManager.inst().get(accountUser.getDepartment());
			if (d == null) {
				e.getDepartments().add(new Department(accountUser.getDepartment()));
			} else {
				e.getDepartments().add(new Department(d.getId(), accountUser.getDepartment()));
			}
		}

		// A manager that matches no one in either place is dropped without raising a concern.
		if (!accountUser.getManager().isEmpty()) {
			// Managers are referred to by email and are first looked for among the
			// employees created so far.
			EmployeeInfo mgr = EmployeeInfo.findByEmail(existing, accountUser.getManager());
			if (mgr != null) {
				e.getManagers().add(mgr);
			} else {
				// Fall back to the employees known to the server.
				mgr = EmployeeManager.inst().get(accountUser.getManager());
				if (mgr != null) {
					e.getManagers().add(mgr);
				}
			}
		}
		
		e.setPhoto(accountUser.getPhoto());

		// A role that is not found leaves the role id and both flags unset.
		if (!accountUser.getRole().isEmpty()) {
			Role r = RoleManager.inst().get(accountUser.getRole());
			if (r != null) {
				e.setRole_id(r.getId());
				e.setIsSupervisor(r.isSupervisor());
				e.setIsManager(r.isSupervisor());   // both flags set from the supervisor flag
			}
		}

		return e;
	}
	
	private void verify(Concerns concerns, List<AccountUser> accountUsers) {
		verifyOneRoot(concerns, accountUsers);
		verifyUniqueEmails(concerns, accountUsers);
		verifyNoEmptyEmails(concerns, accountUsers);
		verifyManagers(concerns, accountUsers);
		verifyRoles(concerns, accountUsers);
	}

	/**
	 * A user with a null or empty manager counts as a root. Each root after the first adds its own
	 * concern. No concern is raised when there is no root at all.
	 */
	private void verifyOneRoot(Concerns concerns, List<AccountUser> accountUsers) {
		AccountUser firstRoot = null;
		int count = 0;
		for (AccountUser au : accountUsers) {
			if (au.getManager() == null || au.getManager().isEmpty()) {
				if (++count == 1) {
					firstRoot = au;
				}
				if (count > 1) {
					// Found second root. Add a concern.
					concerns.add("Found second root " + au.getEmail() + " in addition to first root " + firstRoot.getEmail());
				}
			}
		}
	}

	/**
	 * Emails are compared exactly, so case differences count as distinct. A third copy adds a
	 * second concern.
	 */
	private void verifyUniqueEmails(Concerns concerns, List<AccountUser> accountUsers) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (AccountUser au : accountUsers) {
			// A null email stores a null value, so repeated null emails are not reported here.
			// verifyNoEmptyEmails reports them.
			if (map.get(au.getEmail()) == null) {
				map.put(au.getEmail(), au.getEmail());
			} else {
				concerns.add("Duplicate email found: " + au.getEmail());
			}
		}
	}

	private void verifyNoEmptyEmails(Concerns concerns, List<AccountUser> accountUsers) {
		for (AccountUser au : accountUsers) {
			if (au.getEmail() == null || au.getEmail().isEmpty()) {
				concerns.add("Empty email found for user " + au.getFirstName() + " " + au.getLastName());
			}
		}
	}

	/**
	 * Only users whose role is "Manager" are checked, and their manager must also have the
	 * "Manager" role. Managers of ordinary employees are not checked.
	 */
	private void verifyManagers(Concerns concerns, List<AccountUser> accountUsers) {
		// This verifies that there is an account for each manager's manager.
		List<AccountUser> myEmployees = new ArrayList<AccountUser>();
		List<AccountUser> myManagers = new ArrayList<AccountUser>();
		separate(myManagers, myEmployees, accountUsers);  // add managers to myManagers list.

		for (AccountUser mgr : myManagers) {
			if (mgr.getManager() == null || mgr.getManager().isEmpty()) {
				continue;
			}
			if (findAccountUserByManager(myManagers, mgr.getManager()) == null) {
				concerns.add("No manager " + mgr.getManager() + " found for manager " + mgr.getEmail());
			}
		}
	}

	private void verifyRoles(Concerns concerns, List<AccountUser> accountUsers) {
		for (AccountUser au : accountUsers) {
			if (au.getRole() == null || au.getRole().isEmpty()) {
				continue;
			}
			Role r = RoleManager.inst().get(au.getRole());
			if (r == null) {
				concerns.add("No " + au.getRole() + " role found on server");
			}
		}
	}

	/**
	 * Matches the role "Manager" exactly and case-sensitively. Every other role, including empty,
	 * counts as an employee.
	 */
	private void separate(List<AccountUser> managers, List<AccountUser> employees, List<AccountUser> all) {
		for (AccountUser au : all) {
			if (au.getRole().equals("Manager")) {
				managers.add(au);
			} else {
				employees.add(au);
			}
		}
	}

	private AccountUser findAccountUserByManager(List<AccountUser> accountUsers, String manager) {
		for (AccountUser au : accountUsers) {
			if (au.getEmail().equals(manager)) {
				return au;
			}
		}
		return null;
	}

	/**
	 * The list of employees is typically a list of managers and a list of employees. Each of these
	 * users has to have an entry for a manager/supervisor (except for the root user). This method
	 * builds a tree. The root is at the top with supervised users beneath them. If there are no
	 * managers, the first employee becomes the root and all other employees are put beneath it.
	 * 
	 * @param accountUsers The account users from all users in the XML.
	 * @return The root of the tree.
	 * @throws Exception for any error.
	 */
	private DefaultMutableTreeNode toTree(List<AccountUser> accountUsers) throws Exception {
		// An empty list skips the flat branch and returns null.
		List<AccountUser> myEmployees = new ArrayList<AccountUser>();
		List<AccountUser> myManagers = new ArrayList<AccountUser>();
		separate(myManagers, myEmployees, accountUsers);  // add managers to myManagers list.

		// With no managers, the first employee becomes the root and everyone else becomes its
		// direct child, whatever their manager field says.
		if (myManagers.size() == 0 && myEmployees.size() > 0) {
			// Assume all employees.
			DefaultMutableTreeNode root = new DefaultMutableTreeNode(myEmployees.get(0));
			for (int i = 1; i < myEmployees.size(); i++) {
				root.add(new DefaultMutableTreeNode(myEmployees.get(i)));
			}
			return root;
		}

		HashMap<String, DefaultMutableTreeNode> managerMap = new HashMap<String, DefaultMutableTreeNode>();
		DefaultMutableTreeNode root = null;
		// Build up managerMap. Then build employee tree.
		// map key is mgr's email. Map value is DefaultMutableTreeNode
		for (AccountUser au : myManagers) {
			// Just created this guy. But is it the root?
			managerMap.put(au.getEmail(), new DefaultMutableTreeNode(au));
			// If several managers have no manager, the last one in the list becomes the root.
			if (au.getManager() == null || au.getManager().isEmpty()) {
				root = managerMap.get(au.getEmail());
			}
		}

		// An employee is attached under their manager, a "Manager"-role user or another employee,
		// so every employee's node is made first. An employee whose manager is not in the list
		// goes under the root, so visit still reaches them and they are written.
		for (AccountUser au : myEmployees) {
			managerMap.put(au.getEmail(), new DefaultMutableTreeNode(au));
		}
		for (AccountUser au : myEmployees) {
			DefaultMutableTreeNode node = managerMap.get(au.getManager());
			if (node != null) {
				node.add(managerMap.get(au.getEmail()));
			} else if (root != null) {
				root.add(managerMap.get(au.getEmail()));
			}
		}

		// Remove root from myManagers.
		if (root != null) {
			// Takes the root out of the list so that it is never placed under another node.
			myManagers.remove(root.getUserObject());
		}

		// Insert each remaining manager under its own manager. The count starts out
		// at current size + 1 so the while loop will be entered at least once.
		int lastCount = myManagers.size() + 1;
		while (myManagers.size() > 0 && myManagers.size() != lastCount) {
			lastCount = myManagers.size();
			for (int i = myManagers.size() - 1; i >= 0; i--) {
				DefaultMutableTreeNode foundManager = managerMap.get(myManagers.get(i).getManager());
				if (foundManager != null) {
					// Insert myManager under found manager.
					foundManager.add(managerMap.get(myManagers.get(i).getEmail()));
				}
			}
		}

		return root;
	}

	/**
	 * Builds a tree with the first user without a manager as the root. Employees are set
	 * aside, and each manager is only added beneath a waiting manager or kept waiting.
	 * 
	 * @param accountUsers The account users from all users in the XML.
	 * @return The root of the tree.
	 */
	private static DefaultMutableTreeNode toTree2(List<AccountUser> accountUsers) {
		List<AccountUser> myUsers = new ArrayList<AccountUser>(accountUsers);

		AccountUser rootUser = findRootUser(myUsers);
		if (rootUser == null) {
			log.error("Root not found.");
			return null;
		}

		myUsers.remove(rootUser);
		List<DefaultMutableTreeNode> waitingManagers = new ArrayList<DefaultMutableTreeNode>();
		List<AccountUser> waitingEmployees = new ArrayList<AccountUser>();

		// This assumes there is only one root in the accountUsers list.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(rootUser);
		for (AccountUser au : myUsers) {
			if (!au.getRole().equals("Manager")) {
				waitingEmployees.add(au);
				continue;
			}
			DefaultMutableTreeNode directManager = findNodeByManager(root, au.getManager());
			if (directManager == null) {
				// Is waitingManagers the direct manager?
				directManager = findNodeByManager(waitingManagers, au.getManager());
				if (directManager == null) {
					// Nothing found yet, so this manager has to wait.
					waitingManagers.add(new DefaultMutableTreeNode(au));
					continue;
				}
				// Yes we found a direct manager in the waiting list.
				directManager.add(new DefaultMutableTreeNode(au));
			}
		}

		return root;
	}

	private static AccountUser findRootUser(List<AccountUser> accountUsers) {
		for (AccountUser au : accountUsers) {
			if (au.getManager() == null || au.getManager().isEmpty()) {
				return au;
			}
		}

		return null;
	}

	private static DefaultMutableTreeNode findNodeByManager(DefaultMutableTreeNode root, String manager) {
		@SuppressWarnings("unchecked")
		Enumeration<DefaultMutableTreeNode> en = (Enumeration) root.breadthFirstEnumeration();
		while (en.hasMoreElements()) {
			DefaultMutableTreeNode element = en.nextElement();
			AccountUser au = (AccountUser) element.getUserObject();
			if (au.getManager().equals(manager)) {
				return element;
			}
		}

		return null;
	}

	private static DefaultMutableTreeNode findNodeByManager(Collection<DefaultMutableTreeNode> root, String manager) {
		Iterator<DefaultMutableTreeNode> en = root.iterator();
		while (en.hasNext()) {
			DefaultMutableTreeNode element = en.next();
			AccountUser au = (AccountUser) element.getUserObject();
			if (au.getManager().equals(manager)) {
				return element;
			}
		}

		return null;
	}
}
