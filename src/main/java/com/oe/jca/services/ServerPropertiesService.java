/*
 * Holds two observable string properties, company name and logo, that start empty and are filled
 * from server properties. refresh does nothing unless a user is logged in; otherwise it starts a
 * task that fetches every server property and, on success, copies the company_name and
 * company_logo entries into the properties. UI code can bind to the property accessors to follow
 * these updates.
 */
package com.oe.jca.services;

import com.oe.common.model.LoginContext;
import com.oe.common.tasks.PropGetAllTask;
import com.oe.common.util.TaskUtil;

import java.util.HashMap;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ServerPropertiesService{
    private StringProperty companyName = new SimpleStringProperty("");
    private StringProperty companyLogo = new SimpleStringProperty("");

    public String getCompanyName(){
        return companyName.get();
    }

    public StringProperty companyNameProperty(){
        return companyName;
    }

    public void setCompanyName(String companyName){
        this.companyName.set(companyName);
    }

    public String getCompanyLogo(){
        return companyLogo.get();
    }

    public StringProperty companyLogoProperty(){
        return companyLogo;
    }

    public void setCompanyLogo(String companyLogo){
        this.companyLogo.set(companyLogo);
    }

    public void refresh(){
        // When no user is logged in the current values are left as they are.
        if (!LoginContext.inst().isLoggedIn()) return;
        PropGetAllTask task = new PropGetAllTask();
        // The properties change only on success; if the task fails they keep their previous
        // values.
        task.setOnSucceeded(event -> {
            setAllProperties(task.getValue());
        });
        TaskUtil.start(task);
    }
    
    private void setAllProperties(HashMap<String, String> map){
        // A missing or null entry resets the property to an empty string instead of keeping the
        // old value, so a map without company_logo sets the logo to "".
        if (map.get("company_name") != null){
            companyName.set(map.get("company_name"));  
        }else{
            companyName.set("");
        }
        
        if (map.get("company_logo") != null){
            companyLogo.set(map.get("company_logo"));
        }else{
            companyLogo.set("");
        }
    }

}
