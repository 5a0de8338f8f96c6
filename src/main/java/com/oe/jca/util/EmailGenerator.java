/*
 * Makes replacement email addresses from original ones using one of four strategies. Its settings
 * live in JavaFX properties so a form can bind to them. gen caches every result by original
 * address, so the same input always returns the same output and the counter advances once per
 * distinct address. verify trims and checks the settings for the chosen strategy, adds messages to
 * a Concerns list and ensures the counter suffix starts with '@'. The settings are loaded from and
 * saved to the property service under "email.generator." keys.
 */
package com.oe.jca.util;

import com.oe.common.framework.Concerns;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;

import java.io.File;
import java.util.HashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class EmailGenerator {

	/**
	 * Ordinals are persisted as the strategy setting, so reordering the constants changes which
	 * strategy saved settings load as.
	 */
	public enum Strategy {
		NO_CHANGE,
		PREFIX_NUMBER_SUFFIX,
		UNIQUE_NAME_DOMAIN,
		SUBSTITUTE
	}
	
	private StringProperty prefix = new SimpleStringProperty("");
	/**
	 * Next number for PREFIX_NUMBER_SUFFIX. It is raised after each new address and saved as the
	 * start value.
	 */
	private IntegerProperty count = new SimpleIntegerProperty(1);
	private StringProperty suffix = new SimpleStringProperty("");
	
	private StringProperty unique = new SimpleStringProperty("");
	
	private StringProperty subSearch = new SimpleStringProperty("");
	private StringProperty subReplace= new SimpleStringProperty("");

	/**
	 * Within this class, the manager options are only exposed, loaded and saved; gen does not read
	 * them.
	 */
	private BooleanProperty changeManager = new SimpleBooleanProperty(false);
	private StringProperty managerTo = new SimpleStringProperty("");
	
	private ObjectProperty<Strategy> strategy = new SimpleObjectProperty<>(Strategy.NO_CHANGE);
	
	/**
	 * verify requires this to name an existing directory.
	 */
	private StringProperty lastDirectory = new SimpleStringProperty("");
	
	private BooleanProperty sendNewUserRequests = new SimpleBooleanProperty(false);
	private BooleanProperty approveNewUserRequests = new SimpleBooleanProperty(false);
	
	/**
	 * Keyed by the original address and never cleared, so addresses already seen keep their first
	 * result even after the strategy or settings change.
	 */
	private HashMap<String, String> cache;
	
	public EmailGenerator(Strategy strategy) {
		this.strategy.set(strategy);
		cache = new HashMap<>();
	}
	
	public String getPrefix() {
		return prefix.get();
	}

	public StringProperty prefixProperty() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix.set(prefix);
	}

	public int getCount() {
		return count.get();
	}

	public IntegerProperty countProperty() {
		return count;
	}

	public void setCount(int count) {
		this.count.set(count);
	}

	public String getSuffix() {
		return suffix.get();
	}

	public StringProperty suffixProperty() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix.set(suffix);
	}

	public String getUnique() {
		return unique.get();
	}

	public StringProperty uniqueProperty() {
		return unique;
	}

	public void setUnique(String unique) {
		this.unique.set(unique);
	}

	public String getSubSearch() {
		return subSearch.get();
	}

	public StringProperty subSearchProperty() {
		return subSearch;
	}

	public void setSubSearch(String subSearch) {
		this.subSearch.set(subSearch);
	}

	public String getSubReplace() {
		return subReplace.get();
	}

	public StringProperty subReplaceProperty() {
		return subReplace;
	}

	public void setSubReplace(String subReplace) {
		this.subReplace.set(subReplace);
	}

	public boolean getChangeManager() {
		return changeManager.get();
	}

	public BooleanProperty changeManagerProperty() {
		return changeManager;
	}

	public void setChangeManager(boolean changeManager) {
		this.changeManager.set(changeManager);
	}

	public String getManagerTo() {
		return managerTo.get();
	}

	public StringProperty managerToProperty() {
		return managerTo;
	}

	public void setManagerTo(String managerTo) {
		this.managerTo.set(managerTo);
	}

	public Strategy getStrategy() {
		return strategy.get();
	}

	public void setStrategy(Strategy strat) {
		this.strategy.set(strat);
	}

	public String getLastDirectory() {
		return lastDirectory.get();
	}

	public StringProperty lastDirectoryProperty() {
		return lastDirectory;
	}

	public void setLastDirectory(String lastDirectory) {
		this.lastDirectory.set(lastDirectory);
	}
	
	public boolean isSendNewUserRequests() {
		return sendNewUserRequests.get();
	}

	public BooleanProperty sendNewUserRequestsProperty() {
		return sendNewUserRequests;
	}

	public void setSendNewUserRequests(boolean sendNewUserRequests) {
		this.sendNewUserRequests.set(sendNewUserRequests);
	}

	public boolean isApproveNewUserRequests() {
		return approveNewUserRequests.get();
	}

	public BooleanProperty approveNewUserRequestsProperty() {
		return approveNewUserRequests;
	}

	public void setApproveNewUserRequests(boolean approveNewUserRequests) {
		this.approveNewUserRequests.set(approveNewUserRequests);
	}

	public String gen(String oldEmail) {
		String r = cache.get(oldEmail);
		if (r != null) return r;
		if (strategy.get() == Strategy.NO_CHANGE) {
			r = oldEmail;
		} else if (strategy.get() == Strategy.PREFIX_NUMBER_SUFFIX) {
			r = generateByPrefixNumberSuffix(oldEmail);
		} else if (strategy.get() == Strategy.UNIQUE_NAME_DOMAIN) {
			r = generateByUniqueNameDomain(oldEmail);
		} else if (strategy.get() == Strategy.SUBSTITUTE) {
			r = generateByReplace(oldEmail);
		} else {
			r = oldEmail;
		}
		cache.put(oldEmail, r);
		return r;
	}

	private String generateByPrefixNumberSuffix(String oldEmail) {
		// Prefix and suffix are used as they stand; only verify trims them and adds the '@'.
		String email = prefix.get() + Integer.toString(count.get()) + suffix.get();
		count.set(count.get() + 1);
		return email;
	}

	/**
	 * Splitting "a.b@x" with unique "_t" gives "a.b_t@x". An address without '@' leaves split with
	 * one element, and split[1] throws ArrayIndexOutOfBoundsException. Any part after a second '@'
	 * is dropped.
	 */
	private String generateByUniqueNameDomain(String oldEmail) {
		// insert the unique text right before the @ of the original email
		String[] split = oldEmail.split("@");
		return split[0] + unique.get() + "@" + split[1];
	}

	private String generateByReplace(String oldEmail) {
		// A literal, non-regex replacement of every occurrence.
		return oldEmail.replace(subSearch.get(), subReplace.get());
	}

	/**
	 * NO_CHANGE returns before the directory check, while SUBSTITUTE has no strategy-specific
	 * checks but still gets the directory check. A count of 0 passes; only negative values are
	 * flagged.
	 */
	public void verify(Concerns concerns) {
		if (strategy.get() == Strategy.NO_CHANGE) {
			return;
		} else if (strategy.get() == Strategy.PREFIX_NUMBER_SUFFIX) {
			// trim and validate prefix, suffix, and count
			prefix.set(prefix.get().trim());
			suffix.set(suffix.get().trim()); 
			if (prefix.get().isEmpty()) {
				concerns.add(JcaRes.get("email.generator.error.no.prefix"));
			}
			if (suffix.get().isEmpty()) {
				concerns.add(JcaRes.get("email.generator.error.no.suffix"));
			}
			if (count.get() < 0) {
				concerns.add(JcaRes.get("email.generator.error.no.count"));
			}
			// Runs after the emptiness checks, so a suffix "d.org" becomes "@d.org", and an empty
			// suffix is reported and then set to "@".
			if (! suffix.get().contains("@")) {
				suffix.set("@" + suffix.get());
			}
		} else if (strategy.get() == Strategy.UNIQUE_NAME_DOMAIN) {
			unique.set(unique.get().trim());
			if (unique.get().isEmpty()) {
				concerns.add(JcaRes.get("email.generator.error.no.unique"));
			}
			if (unique.get().contains("@")) {
				concerns.add(JcaRes.get("email.generator.error.no.at"));
			}
		}
		
		lastDirectory.set(lastDirectory.get().trim());
		if (lastDirectory.get().isEmpty()) {
			concerns.add(JcaRes.get("email.generator.error.lastdir.empty"));
		} else {
			File dir = new File(lastDirectory.get());
			if (! dir.isDirectory()) {
				concerns.add(JcaRes.get("email.generator.error.lastdir.invalid"));
			}
		}
	}

	/**
	 * Out-of-range stored strategy indexes fall back to NO_CHANGE. The counter start is raised to
	 * at least 1, which is stricter than verify's check. The boolean settings are true only for a
	 * case-insensitive "true"; any other text means false.
	 */
	public void setDefaultsFromProperties() {
		IPropertyService prop = ServiceUtil.get(IPropertyService.class);
		int strategyIndex = prop.getOrDefault("email.generator.strategy", 0);
		if (strategyIndex < 0 || strategyIndex >= Strategy.values().length) { //guard against incompatible settings value
			strategyIndex = 0;
		}
		strategy.set(Strategy.values()[strategyIndex]);
		
		prefix.set(prop.getOrDefault("email.generator.counter.prefix", ""));
		int countStart = prop.getOrDefault("email.generator.counter.start", 1);
		if (countStart < 1) countStart = 1;
		count.set(countStart);
		suffix.set(prop.getOrDefault("email.generator.counter.suffix", ""));
		
		unique.set(prop.getOrDefault("email.generator.unique.suffix", ""));
		
		subSearch.set(prop.getOrDefault("email.generator.sub.search", ""));
		subReplace.set(prop.getOrDefault("email.generator.sub.replace", ""));
		
		String changeManagerBoolean = prop.getOrDefault("email.generator.direct.manager.enabled", "false");
		changeManager.set(changeManagerBoolean.equalsIgnoreCase("true"));
		managerTo.set(prop.getOrDefault("email.generator.direct.manager.email", ""));
		
		lastDirectory.set(prop.getOrDefault("email.generator.last.dir", ""));
		
		sendNewUserRequests.set(prop.getOrDefault("email.generator.send", "false").equalsIgnoreCase("true"));
		approveNewUserRequests.set(prop.getOrDefault("email.generator.approve", "false").equalsIgnoreCase("true"));
	}
	
	/**
	 * The current count is saved, not the original start value. If the counter started at 5 and
	 * three addresses were generated, 8 is stored, so the next session continues after the last
	 * number used. Text values are trimmed, except the directory.
	 */
	public void saveValuesToProperties() {
		IPropertyService prop = ServiceUtil.get(IPropertyService.class);
		int strategyIndex = getStrategy().ordinal();
		prop.put("email.generator.strategy", Integer.toString(strategyIndex));

		prop.put("email.generator.counter.prefix", getPrefix().trim());
		prop.put("email.generator.counter.start", Integer.toString(getCount()));
		prop.put("email.generator.counter.suffix", getSuffix().trim());
		
		prop.put("email.generator.unique.suffix", getUnique().trim());
		
		prop.put("email.generator.sub.search", getSubSearch().trim());
		prop.put("email.generator.sub.replace", getSubReplace().trim());

		prop.put("email.generator.direct.manager.enabled", Boolean.toString( getChangeManager()).toLowerCase() );
		prop.put("email.generator.direct.manager.email", getManagerTo().trim());
		
		prop.put("email.generator.last.dir", getLastDirectory());
		
		prop.put("email.generator.send", Boolean.toString( isSendNewUserRequests()) );
		prop.put("email.generator.approve", Boolean.toString( isApproveNewUserRequests()) );
	}
}
