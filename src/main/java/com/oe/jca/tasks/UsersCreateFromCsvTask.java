/*
 * Imports users from a CSV file, rewriting their e-mails with an EmailGenerator, creates them on
 * the server, and then uploads saved assessments found in folders beside the CSV. The steps run in
 * a fixed order: user e-mails are replaced first, then managers, then the users are created. Only
 * after that are the assessments read, linked to the created employees and written. The other
 * tasks are run inline by calling their call() directly, so all the work happens on this task's
 * thread.
 */
package com.oe.jca.tasks;

import com.oe.common.tasks.CommonTask;
import com.oe.jca.model.AccountUser;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.model.EmployeeManager;
import com.oe.jca.util.EmailGenerator;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersCreateFromCsvTask extends CommonTask<Void> {
  private static final Logger log = LoggerFactory.getLogger(UsersCreateFromCsvTask.class);

  private File csvFile;
  private EmailGenerator generator;

  public UsersCreateFromCsvTask(File csvFile, EmailGenerator generator) {
    super("UsersCreateFromCsvTask", "create");
    this.csvFile = csvFile;
    this.generator = generator;
  }

  @Override
  public Void call() throws Exception {
    List<AccountUser> accountUsers = AccountUser.fromFile(csvFile);
    
    // Each user's own e-mail is generated before the manager step, so the manager lookup below
    // searches the new e-mails.
    for (AccountUser au : accountUsers) {
      String oldEmail = au.getEmail();
      String newEmail = generator.gen(oldEmail);
      au.setEmail(newEmail);
    }

    // this replaces all manager emails with the fixed user
    if (generator.getChangeManager()) {
      // With a fixed manager, every user gets that manager and the manager's department. The
      // department comes from the manager's own CSV row if present, else from the first department
      // of a known employee; otherwise it is left unchanged.
      for (AccountUser au : accountUsers) {
        au.setManager(generator.getManagerTo());
        AccountUser mgr = AccountUser.findAccountUserByEmail(generator.getManagerTo(), accountUsers);
        if (mgr != null) {
          au.setDepartment(mgr.getDepartment());
        } else {
          EmployeeInfo mgrEmp = EmployeeManager.inst().get(generator.getManagerTo());
          if (mgrEmp != null && mgrEmp.getDepartments().size() > 0) {
            au.setDepartment(mgrEmp.getDepartments().get(0).getName());
          }
        }
      }
      // otherwise replace all manager emails with a generated email.
    } else {
      for (AccountUser au : accountUsers) {
        String oldEmail = au.getManager();
        // An empty manager stays empty, so a user without a manager is not given a generated one.
        if (!oldEmail.isEmpty()) {
          String newEmail = generator.gen(oldEmail);
          au.setManager(newEmail);
        }
      }
    }

    
    // Passes the generator's send and approve flags through to the creation task.
    UsersCreateManyTask task = new UsersCreateManyTask(accountUsers, generator.isSendNewUserRequests(), generator.isApproveNewUserRequests());
    // Runs the creation task on this thread; the employees it returns are the ones the assessments
    // get linked to.
    List<EmployeeInfo> createdEmployees = task.call();
    
    // Assessments are expected in folders next to the CSV file, one folder per
    // employee, named after the employee's e-mail followed by a suffix:
    //   user1@host.example.<suffix>/
    //       file1.jca.xml
    //       file2.jca.xml
    // Every .jca.xml file found is re-linked to the created employee and uploaded.
    File parentDir = csvFile.getParentFile();
    for (File dir : parentDir.listFiles()) {
      if (dir.isDirectory()) {
        int indexAt = dir.getName().indexOf('@');
        int indexDot = dir.getName().lastIndexOf('.');
        if (indexAt < 0 || indexDot < 0 || indexDot < indexAt) {
          continue;
        }
        for (File file : dir.listFiles()) {
          
          // Nested folders and files not ending in .jca.xml are ignored.
          if (file.isDirectory() || !file.getName().endsWith(".jca.xml")) {
            continue;
          }
          AssessmentReadFromFileTask readFromFileTask = new AssessmentReadFromFileTask(file);
          AssessmentData data = readFromFileTask.call();
          // The assessment's stored e-mail goes through the same generator as the CSV users, so it
          // matches the created employee's new e-mail.
          String emailOfEmployeeOfAssessment = generator.gen(data.getEmployeeInfo().getEmail());
          EmployeeInfo employeeOfAssessment = EmployeeInfo.findByEmail(createdEmployees, emailOfEmployeeOfAssessment);
          data.setEmployeeInfo(employeeOfAssessment);
          AssessmentWriteTask writeTask = new AssessmentWriteTask(data);
          writeTask.call();
        }
      }
    }
    return null;
  }
}
