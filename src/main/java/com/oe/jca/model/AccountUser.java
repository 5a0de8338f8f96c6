package com.oe.jca.model;

import com.oe.common.util.TextUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.io.FileUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A user descriptor containing all supported traits, for performing batch updates
 * of user profiles.
 */
@Order(elements={ "symbol","password","authtoken","firstName","lastName","email","number","title","dateHired",
		"organization","location","department","manager","photo","provider","role" })
public class AccountUser {
	// Every property starts as an empty string or false, so getters return non-null values unless
	// a caller sets null; toFile writes these getters directly.
	private static final Logger log = LoggerFactory.getLogger(AccountUser.class);

	private StringProperty symbol = new SimpleStringProperty("");
	private StringProperty password = new SimpleStringProperty("");
	private StringProperty authtoken = new SimpleStringProperty("");
	private StringProperty firstName = new SimpleStringProperty("");
	private StringProperty lastName = new SimpleStringProperty("");
	private StringProperty email = new SimpleStringProperty("");
	private StringProperty number = new SimpleStringProperty("");
	private StringProperty title = new SimpleStringProperty("");
	private StringProperty dateHired = new SimpleStringProperty("");
	private StringProperty organization = new SimpleStringProperty("");
	private StringProperty location = new SimpleStringProperty("");
	private StringProperty department = new SimpleStringProperty("");
	private StringProperty manager = new SimpleStringProperty("");
	private BooleanProperty isManager = new SimpleBooleanProperty(false);
	private StringProperty photo = new SimpleStringProperty("");
	private StringProperty provider = new SimpleStringProperty("");
	private StringProperty role = new SimpleStringProperty("");

	// toFile writes values in this column order. fromFile accepts the header names in any order
	// but requires exactly this set.
	private static String COL_EMAIL = "Email";
	private static String COL_FIRST_NAME = "First Name";
	private static String COL_LAST_NAME = "Last Name";
	private static String COL_TITLE = "Title";
	private static String COL_MANAGER = "Manager";
	private static String COL_IS_MANAGER = "Is Manager";
	private static String COL_DEPARTMENT = "Department";
	private static String COL_EMP_NO = "Employee Number";
	private static String COL_DATE_HIRED = "Date Hired";
	private static String COL_ORG = "Organization";
	private static String COL_LOC = "Location";
	private static String COL_ROLE = "Role";
	public static String[] COLUMN_NAME = { COL_EMAIL, COL_FIRST_NAME, COL_LAST_NAME, COL_TITLE, COL_MANAGER,
			COL_IS_MANAGER, COL_DEPARTMENT, COL_EMP_NO, COL_DATE_HIRED, COL_ORG, COL_LOC, COL_ROLE };

	// verifyRole matches these names exactly, including case and spaces.
	private static String[] ROLE_NAMES = { "Manager", "Administrator", "Auditor", "Account Admin" };

	/**
	 * Search the supplied list of AccountUser objects and return the first one whose Email property
	 * matches that supplied.
	 *
	 * @param email the target email property
	 * @param users a list of AccountUser objects
	 *
	 * @return the AccountUser whose email matches that supplied; null otherwise
	 */
	public static AccountUser findAccountUserByEmail(String email, List<AccountUser> users) {
		// The match ignores case and the first match wins when emails repeat. A null email throws
		// NullPointerException unless the list is empty.
		for (AccountUser user : users) {
			if (email.equalsIgnoreCase(user.getEmail())) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Search the supplied list of AccountUser objects and return the first one whose Symbol property
	 * matches that supplied.
	 *
	 * @param symbol the target symbol property
	 * @param users a list of AccountUser objects
	 *
	 * @return the AccountUser whose symbol matches that supplied; null otherwise
	 */
	public static AccountUser findAccountUserBySymbol(String symbol, List<AccountUser> users) {
		// The match ignores case and the first match wins when symbols repeat. A null symbol
		// throws NullPointerException unless the list is empty.
		for (AccountUser user : users) {
			if (symbol.equalsIgnoreCase(user.getSymbol())) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Represent this AccountUser details as a string.
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Only the email is shown, so two users with the same email print the same text.
		return email.get();
	}

	public String asString() {
		return "symbol=" + symbol.get() + ", email=" + email.get() + ", role=" + role.get() + ", password="
				+ password.getValue();
	}

	/**
	 * @return the symbol
	 */
	@Element(required=false)
	public String getSymbol() {
		return symbol.get();
	}

	public StringProperty symbolProperty() {
		return symbol;
	}

	/**
	 * @param symbol the symbol to set
	 */
	@Element(required=false)
	public void setSymbol(String symbol) {
		this.symbol.set(symbol);
	}

	/**
	 * @return the password
	 */
	@Element(required=false)
	public String getPassword() {
		return password.get();
	}

	public StringProperty passwordProperty() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	@Element(required=false)
	public void setPassword(String password) {
		this.password.set(password);
	}

	/**
	 * @return the authtoken
	 */
	@Element(required=false)
	public String getAuthtoken() {
		return authtoken.get();
	}

	public StringProperty authtokenProperty() {
		return authtoken;
	}

	/**
	 * @param authtoken the authtoken to set
	 */
	@Element(required=false)
	public void setAuthtoken(String authtoken) {
		this.authtoken.set(authtoken);
	}

	/**
	 * @return the firstName
	 */
	@Element(required=false)
	public String getFirstName() {
		return firstName.get();
	}

	public StringProperty firstNameProperty() {
		return firstName;
	}

	/**
	 * @param firstName the firstName to set
	 */
	@Element(required=false)
	public void setFirstName(String firstName) {
		this.firstName.set(firstName);
	}

	/**
	 * @return the lastName
	 */
	@Element(required=false)
	public String getLastName() {
		return lastName.get();
	}

	public StringProperty lastNameProperty() {
		return lastName;
	}

	/**
	 * @param lastName the lastName to set
	 */
	@Element(required=false)
	public void setLastName(String lastName) {
		this.lastName.set(lastName);
	}

	/**
	 * @return the email
	 */
	@Element
	public String getEmail() {
		return email.get();
	}

	public StringProperty emailProperty() {
		return email;
	}

	/**
	 * @param email the email to set
	 */
	@Element
	public void setEmail(String email) {
		this.email.set(email);
	}

	/**
	 * @return the number
	 */
	@Element(required=false)
	public String getNumber() {
		return number.get();
	}

	public StringProperty numberProperty() {
		return number;
	}

	/**
	 * @param number the number to set
	 */
	@Element(required=false)
	public void setNumber(String number) {
		this.number.set(number);
	}

	/**
	 * @return the title
	 */
	@Element(required=false)
	public String getTitle() {
		return title.get();
	}

	public StringProperty titleProperty() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	@Element(required=false)
	public void setTitle(String title) {
		this.title.set(title);
	}

	/**
	 * @return the dateHired
	 */
	@Element(required=false)
	public String getDateHired() {
		return dateHired.get();
	}

	public StringProperty dateHiredProperty() {
		return dateHired;
	}

	/**
	 * @param dateHired the dateHired to set
	 */
	@Element(required=false)
	public void setDateHired(String dateHired) {
		this.dateHired.set(dateHired);
	}

	/**
	 * @return the organization
	 */
	@Element(required=false)
	public String getOrganization() {
		return organization.get();
	}

	public StringProperty organizationProperty() {
		return organization;
	}

	/**
	 * @param organization the organization to set
	 */
	@Element(required=false)
	public void setOrganization(String organization) {
		this.organization.set(organization);
	}

	/**
	 * @return the location
	 */
	@Element(required=false)
	public String getLocation() {
		return location.get();
	}

	public StringProperty locationProperty() {
		return location;
	}

	/**
	 * @param location the location to set
	 */
	@Element(required=false)
	public void setLocation(String location) {
		this.location.set(location);
	}

	/**
	 * @return the department
	 */
	@Element(required=false)
	public String getDepartment() {
		return department.get();
	}

	public StringProperty departmentProperty() {
		return department;
	}

	/**
	 * @param department the department to set
	 */
	@Element(required=false)
	public void setDepartment(String department) {
		this.department.set(department);
	}

	/**
	 * @return the manager
	 */
	@Element(required=false)
	public String getManager() {
		return manager.get();
	}

	public StringProperty managerProperty() {
		return manager;
	}

	/**
	 * @param manager the manager to set
	 */
	@Element(required=false)
	public void setManager(String manager) {
		this.manager.set(manager);
	}

	/**
	 * @return the isManager
	 */
	@Element(required=false)
	public boolean isIsManager() {
		return isManager.get();
	}

	public BooleanProperty isManagerProperty() {
		return isManager;
	}

	/**
	 * @param isManager the isManager to set
	 */
	@Element(required=false)
	public void setIsManager(boolean isManager) {
		this.isManager.set(isManager);
	}

	/**
	 * @return the photo
	 */
	@Element(required=false)
	public String getPhoto() {
		return photo.get();
	}

	public StringProperty photoProperty() {
		return photo;
	}

	/**
	 * @param photo the photo to set
	 */
	@Element(required=false)
	public void setPhoto(String photo) {
		this.photo.set(photo);
	}

	/**
	 * @return the provider
	 */
	@Element(required=false)
	public String getProvider() {
		return provider.get();
	}

	public StringProperty providerProperty() {
		return provider;
	}

	/**
	 * @param provider the provider to set
	 */
	@Element(required=false)
	public void setProvider(String provider) {
		this.provider.set(provider);
	}

	/**
	 * @return the role
	 */
	@Element(required=false)
	public String getRole() {
		return role.get();
	}

	public StringProperty roleProperty() {
		return role;
	}

	/**
	 * @param role the role to set
	 */
	@Element(required=false)
	public void setRole(String role) {
		this.role.set(role);
	}

	/**
	 * Convert the Date Hired property to milliseconds since epoch (Jan 1, 1970). The Date Hired
	 * property may be supplied in one of the following formats:
	 *
	 * <ul>
	 * <li>A Java long representing time in milliseconds
	 * <li>dd-MMM-yyyy HH:mm (e.g., '01-Jan-2010 09:15')
	 * <li>dd-MMM-yyyy (e.g., '01-Jan-2010')
	 * <li>MM-dd-yyyy (e.g., '01-12-2010')
	 * </ul>
	 *
	 * The first format that an attempt to parse is successful is used. If the format is not recognized
	 * then zero (0) is returned.
	 *
	 * @return date hired in milliseconds since epoch
	 */
	public long convertDateHired() {
		// A null or empty value gives 0, the same result as an unparseable one, so callers cannot
		// tell the two apart.
		if (dateHired.get() != null && !dateHired.get().isEmpty()) {
			try {
				// try to parse as a milliseconds value
				return Long.parseLong(dateHired.get());
			} catch (Exception e) {
				try {
					// try to parse using simple date format 'dd-MMM-yyyy HH:mm'
					SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
					Date date = dateTimeFormat.parse(dateHired.get());
					return date.getTime();
				} catch (Exception e1) {
					try {
						// try to parse using simple date format 'dd-MMM-yyyy'
						SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("dd-MMM-yyyy");
						Date date = dateOnlyFormat.parse(dateHired.get());
						return date.getTime();
					} catch (Exception e2) {
						try {
							// try to parse using simple date format 'MM-dd-yyyy'
							SimpleDateFormat americanFormat = new SimpleDateFormat("MM-dd-yyyy");
							// "01-12-2010" reaches this pattern because "MMM" expects a month name
							// and rejects the number 12.
							Date date = americanFormat.parse(dateHired.get());
							return date.getTime();
						} catch (Exception e3) {
							return 0L;
						}
					}
				}
			}
		}
		return 0L;
	}

	/**
	 * Read the supplied file and obtain a list of AccountUser objects from it. As the file is read photo
	 * images are associated with a AccountUser if the file exists in the location:
	 *
	 * <pre>
	 * <directory>/<email>/photo.txt
	 * </pre>
	 *
	 * @param file the CSV account file
	 *
	 * @return a list of AccountUser objects
	 *
	 * @throws IOException may be thrown if the file cannot be read
	 * @throws Exception may be thrown if the file format is invalid
	 */
	public static List<AccountUser> fromFile(File file) throws IOException, Exception {
		List<AccountUser> list = new ArrayList<AccountUser>();
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {

			// The first line must be the header. Rows are read by header position, not by a fixed
			// layout. An empty file has a header without columns.
			String line = br.readLine();
			Map<String, Integer> columnMap = createColumnMap(line == null ? "" : line);
			// Duplicate header names collapse in the map and shrink its size, so this check
			// rejects them. Together with the loop below, the header must be exactly a permutation
			// of COLUMN_NAME.
			if (COLUMN_NAME.length != columnMap.size()) {
				throw new Exception("Wrong number of columns in input file: " + file.getName());
			}
			for (String cn : COLUMN_NAME) {
				if (!columnMap.keySet().contains(cn)) {
					throw new Exception("Missing column " + cn + " from input file: " + file.getName());
				}
			}
			// This counts non-blank data rows, so the number in the error message skips the header
			// and blank lines.
			int count = 1;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				// A comma inside a quoted value does not split it.
				String[] tokens = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
				if (COLUMN_NAME.length != tokens.length) {
					throw new Exception("Wrong number of columns on line " + count);
				}
				AccountUser au = new AccountUser();
				au.setEmail(clean(columnMap, COL_EMAIL, tokens));
				// One bad email throws and aborts the whole load; no partial list is returned.
				verifyEmail(au.getEmail());
				au.setFirstName(clean(columnMap, COL_FIRST_NAME, tokens));
				au.setLastName(clean(columnMap, COL_LAST_NAME, tokens));
				au.setTitle(clean(columnMap, COL_TITLE, tokens));
				au.setManager(clean(columnMap, COL_MANAGER, tokens));
				// Any value other than "true", in any case, including "-" or "yes", gives false.
				au.setIsManager(clean(columnMap, COL_IS_MANAGER, tokens).equalsIgnoreCase("true"));
				au.setDepartment(clean(columnMap, COL_DEPARTMENT, tokens));
				au.setNumber(clean(columnMap, COL_EMP_NO, tokens));
				au.setDateHired(clean(columnMap, COL_DATE_HIRED, tokens));
				au.setOrganization(clean(columnMap, COL_ORG, tokens));
				au.setLocation(clean(columnMap, COL_LOC, tokens));
				au.setRole(clean(columnMap, COL_ROLE, tokens));
				// This runs after clean, so "-" in the Role column is already empty and passes.
				verifyRole(au.getRole());
				list.add(au);
				count++;
			}
		} catch (IOException iox) {
			// Only I/O failures are logged here; format exceptions propagate without logging.
			log.error(iox.getMessage(), iox);
			throw iox;
		}

		// look for photos
		File parentDir = file.getParentFile();
		for (AccountUser au : list) {
			File emailDir = new File(parentDir, au.getEmail());
			if (!emailDir.exists() || !emailDir.isDirectory()) {
				continue;
			}
			// A missing directory or photo file leaves the photo empty and is not an error.
			File photoFile = new File(emailDir, "photo.txt");
			if (!photoFile.exists()) {
				continue;
			}
			// A photo that cannot be read is logged and skipped, so the load still succeeds.
			try {
				// The whole file is read as UTF-8 text and stored as the photo value.
				String photo = FileUtils.readFileToString(photoFile, "UTF-8");
				au.setPhoto(photo);
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		}

		return list;
	}

	/**
	 * Strip the tokens of extraneous whitespace, quotes and any '-' character.
	 *
	 * @param map column index
	 * @param key column name
	 * @param tokens the input tokens from a line in a CSV file
	 *
	 * @return the token whose index for the given key has been cleaned
	 */
	private static String clean(Map<String, Integer> map, String key, String[] tokens) {
		// The key is always present because fromFile has already checked the header against
		// COLUMN_NAME.
		int col = map.get(key);
		String v = tokens[col].trim();
		// Surrounding quotes are removed only when the value both starts and ends with one, and the
		// doubled quotes inside it become single.
		if (v.startsWith("\"") && v.endsWith("\"")) {
			v = v.substring(1, v.length() - 1).replace("\"\"", "\"");
		}
		// "-" is the placeholder for an empty value. It lets toFile keep a trailing empty column
		// from being dropped by split.
		return v.equals("-") ? "" : v;
	}

	/**
	 * The value as a CSV field: quoted, with its quotes doubled, when it holds a comma, a quote or
	 * a line break, so that it stays one column.
	 */
	static String csv(String value) {
		return value.matches("(?s).*[,\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
	}

	/**
	 * Write the contents of the specified list into a CSV file.
	 *
	 * @param file the CSV file to create
	 * @param list a list of users
	 *
	 * @throws IOException may be thrown if the file cannot be written
	 */
	public static void toFile(File file, List<AccountUser> list) throws IOException {
		// FileWriter replaces any existing file and encodes with the platform default charset.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
			// The header is written in COLUMN_NAME order and unquoted, which matches what
			// createColumnMap expects.
			for (int i = 0; i < COLUMN_NAME.length; i++) {
				writer.write(COLUMN_NAME[i]);
				if (i < COLUMN_NAME.length - 1) {
					writer.write(",");
				}
			}
			writer.write("\n");
			for (AccountUser au : list) {
				// A value with a comma or quote is quoted, which fromFile reads back; one with a
				// line break still breaks the row there for fromFile.
				writer.write(au.getEmail());
				writer.write(',');
				writer.write(csv(au.getFirstName()));
				writer.write(',');
				writer.write(csv(au.getLastName()));
				writer.write(',');
				writer.write(csv(au.getTitle()));
				writer.write(',');
				writer.write(au.getManager());
				writer.write(',');
				writer.write(Boolean.toString(au.isIsManager()));
				writer.write(',');
				writer.write(csv(au.getDepartment()));
				writer.write(',');
				writer.write(csv(au.getNumber()));
				writer.write(',');
				writer.write(au.getDateHired());
				writer.write(',');
				writer.write(csv(au.getOrganization()));
				writer.write(',');
				writer.write(csv(au.getLocation()));
				writer.write(',');
				// An empty role becomes "-" because a row ending in "," loses its last token in
				// split and fails the column count on reload. Earlier empty columns keep their
				// place and need no placeholder.
				if (au.getRole().isEmpty()) {
					writer.write('-');
				} else {
					writer.write(au.getRole());
				}
				// The line ending is always "\n", whatever the platform.
				writer.write('\n');
			}
		} catch (IOException iox) {
			log.error(iox.getMessage(), iox);
			throw iox;
		}
	}

	/**
	 * Verify that the specified email is a valid format.
	 *
	 * @param email the input email address to validate
	 *
	 * @throws Exception may be thrown
	 */
	private static void verifyEmail(String email) throws Exception {
		if (!TextUtil.isValidEmail(email)) {
			throw new Exception("Invalid email address: " + email);
		}
	}

	/**
	 * Verify that the specified input roleName is known or is empty. Currently supported names are:
	 *
	 * <ul>
	 * <li>Manager
	 * <li>Administrator
	 * <li>Auditor
	 * <li>Account Admin
	 * </ul>
	 *
	 * @param roleName the input role name
	 *
	 * @throws Exception may be thrown
	 */
	private static void verifyRole(String roleName) throws Exception {
		// An empty role is accepted and means no role.
		if (roleName.isEmpty()) {
			return;
		}
		for (String rn : ROLE_NAMES) {
			if (rn.equals(roleName)) {
				return;
			}
		}
		throw new Exception("Role '" + roleName + "' is not yet supported by this tool.");
	}

	/**
	 * Construct a map of column names to their index as specified by the input columnNames String.
	 *
	 * @param columnNames a comma separated list of names for each column in a CSV file
	 *
	 * @return a map where the key is the column name and the value is the index
	 */
	private static Map<String, Integer> createColumnMap(String columnNames) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		// Header names are split on commas and stripped of quotes but not trimmed, so "Email "
		// with a trailing space never matches. For duplicate names the later index wins.
		String[] cn = columnNames.split(",");
		for (int i = 0; i < cn.length; i++) {
			if (cn[i].startsWith("\"") && cn[i].endsWith("\"")) {
				cn[i] = cn[i].substring(1, cn[i].length() - 1);
			}
			map.put(cn[i], i);
		}
		return map;
	}
}
