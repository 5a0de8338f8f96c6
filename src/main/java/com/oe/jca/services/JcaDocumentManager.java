package com.oe.jca.services;

import com.oe.common.bundles.Res;
import com.oe.common.framework.IO;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.IClientDocument;
import com.oe.common.services.IPropertyService;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.FileUtil;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.App;
import com.oe.jca.AssessmentReadOnlyException;
import com.oe.jca.JcaConst;
import com.oe.jca.auth.AccessControl;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.tasks.AssessmentDeleteTask;
import com.oe.jca.tasks.AssessmentGetTask;
import com.oe.jca.tasks.AssessmentWriteTask;
import com.oe.jca.tasks.AssessmentsListTask;
import com.oe.jca.tasks.AutoSaveAssessments;
import com.oe.jca.tasks.EmployeeWriteTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.concurrent.Worker;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton used for managing the documents that are being displayed to and manipulated by the user,
 * together with the employees they belong to.
 * A Document ultimately translates to an Assessment.
 */
public class JcaDocumentManager {
	private static final Logger log = LoggerFactory.getLogger(JcaDocumentManager.class);
	private static final String api_url = "/v1/";
	
	/**
	 * The instance is built when the class is first loaded, and the constructor looks up
	 * IPropertyService, so that service must be registered before the first call to inst().
	 */
	private static final JcaDocumentManager instance = new JcaDocumentManager();

	/**
	 * Obtain the singleton instance.
	 * @return the document manager
	 */
	public static JcaDocumentManager inst() {
		return instance;
	}

    private String projectPath;
    
    public Path homePath;
    
	private JcaDocumentManager() {
	    IPropertyService props = ServiceUtil.get(IPropertyService.class);
	    projectPath = props.get("project.home.path");
	    // homePath is the user's home directory joined with "project.home.path", for example
	    // "/home/u" + ".jca" gives "/home/u/.jca". clearLocalCache deletes this whole directory.
	    homePath = Paths.get(System.getProperty("user.home"), projectPath);
	    // Field initializers have already run, so scheduledAutoSave is still null here and the
	    // first call only schedules.
	    scheduleAutoSaves();
	}

	// cancels any pending autosave and schedules the next one SCHEDULE_INTERVAL seconds from now
	private void scheduleAutoSaves(){
	    // In demo mode nothing is scheduled, and a pending autosave is not cancelled.
	    if(App.isDemoMode())return;
	    if (scheduledAutoSave == null){
	        log.info("Initial scheduling autosaves");
	    }else{
	        log.info("Rescheduling autosaves");
	    }
	    if (scheduledAutoSave != null){
            // cancel(false) lets a save that has already started finish; only one that has not
            // started is stopped.
            scheduledAutoSave.cancel(false);
        }
	    // AutoSaveAssessments touches the screens, so it runs on the FX thread.
	    scheduledAutoSave = TaskUtil.schedule(() -> Platform.runLater(new AutoSaveAssessments()), JcaConst.SCHEDULE_INTERVAL);
	}

    private boolean isBusy(){
        return busy.get();
    }
    
    private BooleanProperty busyProperty(){
        return busy;
    }
    
    public void setBusy(boolean busy){
        this.busy.set(busy);
    }
    
    /**
     * Runs the given handler right away if not busy, otherwise once the busy flag is cleared.
     * @param then handler to run
     */
    public void checkBusy(Runnable then){
        JCAAppControlService appControlService = ServiceUtil.get(JCAAppControlService.class);
        try{
            // When not busy, the handler runs at once on the caller's thread.
            if (!isBusy()){
                then.run();

            } else{
                // Shows the waiting state while the handler is deferred.
                appControlService.setBusy(true, JcaRes.get("appcontrol.waiting.background"));
                // The handler runs on whichever thread clears the busy flag, on the first change
                // to false.
                busyProperty().addListener(new ChangeListener<Boolean>(){
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue){
                        if (!newValue){
                            try{
                                then.run();
                            }finally{
                                // Removed in finally so the handler runs at most once, even if it
                                // throws.
                                busyProperty().removeListener(this);
                            }
                        }
                    }
                });
            }
            
        }catch (Throwable e){
            appControlService.setBusy(false);
            Message.exception("Unknown error", e);
        }
    }
	
	/**
	 * mapIdToDocument holds the live documents and mapIdToOriginal the copy taken at the last load
	 * or save. A document is dirty when they differ or the copy is missing.
	 */
	private ObservableMap<ClientDocumentId, IClientDocument> mapIdToDocument = FXCollections.synchronizedObservableMap(FXCollections.observableHashMap());
	private ObservableMap<ClientDocumentId, IClientDocument> mapIdToOriginal = FXCollections.synchronizedObservableMap(FXCollections.observableHashMap());
	/**
	 * Keyed by client id. Originals exist only for employees that have a server id.
	 */
	private ObservableMap<String, EmployeeInfo> loadedEmployees = FXCollections.synchronizedObservableMap(FXCollections.observableHashMap());
	private ObservableMap<String, EmployeeInfo> loadedEmployeesOriginals = FXCollections.synchronizedObservableMap(FXCollections.observableHashMap());
	private BooleanProperty busy = new SimpleBooleanProperty(false);
	private volatile ScheduledFuture scheduledAutoSave;
	   
	/**
	 * Obtain an existing document
	 */
	public synchronized Optional<IClientDocument> get(ClientDocumentId id) {
		IClientDocument data = mapIdToDocument.get(id);
		return (data == null) ? Optional.empty() : Optional.of(data);
	}

	/**
	 * No original is stored, so a document added here counts as dirty until it is written.
	 */
	public void put(ClientDocumentId id, IClientDocument data){
		mapIdToDocument.put(id, data);
	}
	
	public void remove(ClientDocumentId id){
	    log.info("Removing " + id.getValue());
	    mapIdToDocument.remove(id);
		mapIdToOriginal.remove(id);
	}

	/**
	 * Obtain a List of the documents currently held.
	 */
	public List<IClientDocument> list() {
	    // Returns a copy, so callers may remove documents while iterating. removeEmployee relies
	    // on this.
	    return new ArrayList<>(mapIdToDocument.values());
	}

    public void clearLocalCache() {
        try {
            FileUtil.removeDirectory(homePath);
        } catch (NoSuchFileException e) {
            // already clean
        } catch (IOException e) {
            log.error("Error removing local cache", e);
        }
    }

    public void clearLoadedEmployees() {
        // Copied first because removeEmployee changes loadedEmployees during the loop.
        List<EmployeeInfo> toDelete = new ArrayList<>();
        toDelete.addAll(loadedEmployees.values());
        for (EmployeeInfo info: toDelete) {
            removeEmployee(info.getClientID());
        }
    }
    
    public void putEmployee(EmployeeInfo employeeInfo) {
        loadedEmployees.put(employeeInfo.getClientID(), employeeInfo);
        // Id 0 means the employee is not on the server yet. It gets no original, so
        // isModifiedEmployee reports it as modified.
        if (employeeInfo.getId() != 0){
            // Deep copy, so later edits to the live object leave the baseline unchanged.
            loadedEmployeesOriginals.put(employeeInfo.getClientID(), employeeInfo.deepCopy());
        }
    }

    public void removeEmployee(String clientId) {
        EmployeeInfo removedEmployee = loadedEmployees.remove(clientId);
        loadedEmployeesOriginals.remove(clientId);
        if (removedEmployee != null) {
            // Every held document must be an AssessmentData, or the cast throws. Documents whose
            // employee equals the removed one are closed as well.
            list().forEach(doc -> {
                AssessmentData data = (AssessmentData) doc;
                if (data.getEmployeeInfo().equals(removedEmployee)) {
                    remove(data.getClientDocumentId());
                }
            });
        }
    }

    public void replaceEmployee(String clientId, EmployeeInfo newEmployee) {
        // The new employee is stored under its own client id, which may differ from clientId.
        // Documents are left as they are.
        loadedEmployees.remove(clientId);
        loadedEmployeesOriginals.remove(clientId);
        putEmployee(newEmployee);
    }

    public EmployeeInfo getEmployee(String id) {
        return loadedEmployees.get(id);
    }

    
    public List<EmployeeInfo> loadedEmployees() {
        return new ArrayList<>(loadedEmployees.values());
    }

    /**
     * Obtain an existing employee by its "id", or by its email if it has no id yet.
     */
    public Optional<EmployeeInfo> getEmployeeByExample(EmployeeInfo employee) {
        // An employee without a server id is matched by email. The first match wins.
        if(employee.getId() == 0){
            return loadedEmployees().stream().filter(e -> e.getEmail().equals(employee.getEmail())).findFirst();
            
        }else{
            return  loadedEmployees().stream().filter(e -> e.getId() == employee.getId()).findFirst();
        }
    }

    public boolean isModifiedEmployee(String clientId) {
        EmployeeInfo current = loadedEmployees.get(clientId);
        EmployeeInfo original = loadedEmployeesOriginals.get(clientId);
        // An unknown client id, or an employee without an original, always counts as modified.
        return (current == null) || (original == null) || !current.equals(original);
    }
    
    public List<EmployeeInfo> getDirectReports(EmployeeInfo manager) {
        if (manager == null) {
            return Collections.emptyList();
        }
        // Only the first manager counts as the direct manager. Managers are compared by client id.
        return loadedEmployees().stream().filter(emp -> emp.getManagers().size() > 0 && emp.getManagers().get(0).getClientID().equals(manager.getClientID())).collect(Collectors.toList());
    }
    
    /**
     * Depth-first order: if A manages B and C, and B manages D, the result is [B, C, D]. Manager
     * links must not form a cycle, or the recursion never ends.
     */
    public List<EmployeeInfo> getDirectAndIndirectReports(EmployeeInfo manager) {
        List<EmployeeInfo> res = new ArrayList<>();
        List<EmployeeInfo> directReports = getDirectReports(manager);
        res.addAll(directReports);
        directReports.forEach(report -> res.addAll(getDirectAndIndirectReports(report)));
        return res;
    }


    /**
     * Write data dirty data to server.
     * 
     * @param id of data to write
     * @param closeAfter TRUE to close data after write
     * @return scheduled Task
     * @throws AssessmentReadOnlyException if assessment is read_only but not submitted
     * @throws NoSuchElementException if the id refers to an item that doesn't exist in list()
     */
    public AssessmentWriteTask writeAssessment(ClientDocumentId id, boolean closeAfter) throws AssessmentReadOnlyException{
        if (!get(id).isPresent()){
            throw new NoSuchElementException("Unexpected error: Assessment not found in writeAssessment(). id='"+id.getValue()+"'");
        }
        AssessmentData data = (AssessmentData) get(id).get();
        // A read-only assessment can still be written once it is submitted.
        if (data.isReadOnly() && !data.isSubmitted()){
            throw new AssessmentReadOnlyException("assessment.readonly.cant.update");
        }
        scheduleAutoSaves();
        AssessmentWriteTask task = new AssessmentWriteTask(data);
        // The task is only created here; the caller starts it. On success the written state
        // becomes the new baseline, so the document is no longer dirty.
        task.stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.equals(Worker.State.SUCCEEDED)) {
                mapIdToOriginal.put(data.getClientDocumentId(), data.documentCopy());
                if(closeAfter) {
                    remove(id);
                }
            }
        });
        return task;
    }

    public synchronized ObservableList<CommonTask> closeAll(){
        return saveAll(true);
    }
    
    public synchronized ObservableList<CommonTask> saveAll(){
        return saveAll(false);
    }
    

    /**
     * Create a save task for the employee's manager if the manager is modified.
     * @param employee employee for which the manager will provide the dependency
     * @param employeesToSave list of employess and corresponding tasks which have already been scheduled for save
     * @param res list of tasks. Any new task will be part of this list
     * @return a newly created, registered and appended task, the existing task for the employee manager's client id, or null if no save is needed
     */
    private EmployeeWriteTask createSaveManagerTaskIfNeeded(EmployeeInfo employee, HashMap<String,EmployeeWriteTask> employeesToSave, ObservableList<CommonTask> res){
        EmployeeInfo manager = employee.getManagers().size() > 0 ? employee.getManagers().get(0) : null;
        if (manager == null){
            return null;
        }
        // only persist if there's a manager.  If there's a manager that hasn't been saved that's fine
        // we'll just make sure it saves BEFORE the record that depends on it:
        if (!JcaDocumentManager.inst().isModifiedEmployee(manager.getClientID())){
            return null;
        }
        // Reuses the existing task so the manager is written only once.
        if (employeesToSave.containsKey(manager.getClientID())){
            return employeesToSave.get(manager.getClientID());
        }
        
        // manager not handled yet: register and append a new write task for it
        EmployeeWriteTask task = new EmployeeWriteTask(manager);
        employeesToSave.put(manager.getClientID(), task);
        // Added to res before the caller adds its own task, so the manager comes first in the
        // list.
        res.add(task);
        return task;
    }

    /**
     * Save data based on its dirty state and provide access to save-related tasks.
     * Employees are saved before the documents and employees that depend on them.
     * @return list of save-related tasks to execute
     */
    private synchronized ObservableList<CommonTask> saveAll(boolean closeAfter){
        ObservableList<CommonTask> res = FXCollections.observableArrayList();
        // Demo mode returns an empty list and writes nothing.
        if (App.isDemoMode()) return res;
        
        // used to ensure each employee is saved exactly once:
        HashMap<String,EmployeeWriteTask> employeesToSave = new HashMap<String,EmployeeWriteTask>();
        
        List<IClientDocument> docs = list(); 
        try{
             for(IClientDocument doc : docs){
                 AssessmentData data = (AssessmentData) doc;
                 // Read-only documents never count as dirty, so they are skipped.
                 if(isDirty(doc.getClientDocumentId())) {
                     // ensure the document's assigned employee is saved first, but only once:
                     
                     String employeeClientId = data.getEmployeeInfo().getClientID();
                     // For a new employee, res ends up as manager task, employee task, then
                     // assessment task, each depending on the one before.
                     if (isModifiedEmployee(employeeClientId)){
                         
                         EmployeeWriteTask employeeWriteTask;
                         if (!employeesToSave.containsKey(employeeClientId)){
                             EmployeeInfo employeeToWrite = loadedEmployees.get(employeeClientId);
                             employeeWriteTask = new EmployeeWriteTask(employeeToWrite);
                             employeeWriteTask.setDependency(createSaveManagerTaskIfNeeded(employeeToWrite, employeesToSave, res));
                             employeesToSave.put(employeeClientId, employeeWriteTask);
                             res.add(employeeWriteTask);
                         }else{
                             employeeWriteTask = employeesToSave.get(employeeClientId);
                         }
                         
                         AssessmentWriteTask writeAssessment = writeAssessment(doc.getClientDocumentId(), closeAfter);
                         writeAssessment.setDependency(employeeWriteTask);
                         res.add(writeAssessment);
                     
                     }else{
                         res.add(writeAssessment(doc.getClientDocumentId(), closeAfter));
                     }
                 }
             }
        }catch(AssessmentReadOnlyException e){
        	Message.error(JcaRes.get("message.type.error"), e.getMessage());
        }
        
        /**
         * an employee could have changed without any of its documents being dirty. Need to check this.
         */
        for(EmployeeInfo employeeInfo: loadedEmployees()){
            // if there is an employee that has changed and it's not already part of the document set, create a save task:
            boolean canWrite = AccessControl.hasAccess("user", "write", employeeInfo);
            if (canWrite && 
                inst().isModifiedEmployee(employeeInfo.getClientID()) 
                && !employeesToSave.containsKey(employeeInfo.getClientID())){
                EmployeeWriteTask writeTask = new EmployeeWriteTask(employeeInfo);
                employeesToSave.put(employeeInfo.getClientID(), writeTask);
                writeTask.setDependency(createSaveManagerTaskIfNeeded(employeeInfo, employeesToSave, res));
                res.add(writeTask);
            }
        }
        return res;
    }

    public AssessmentsListTask getAssessmentsList(EmployeeInfo employeeInfo) {
        return new AssessmentsListTask(employeeInfo);
    }

    /**
     * get a designated assessment
     * 
     * @param assessmentId which assessment to get (server id)
     * @return Task that when run will get given assessment data
     */
    public AssessmentGetTask getAssessment(EmployeeInfo employeeInfo, Long assessmentId){
        AssessmentGetTask task = new AssessmentGetTask(assessmentId, employeeInfo);
        // On success the fetched document is stored together with its baseline copy, so it starts
        // out clean.
        task.stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.equals(Worker.State.SUCCEEDED)) {
                put(task.getValue().getClientDocumentId(), task.getValue());
                mapIdToOriginal.put(task.getValue().getClientDocumentId(), task.getValue().documentCopy());
            }
        });
        return task;
    }
    
    /**
     * delete a designated assessment
     * 
     * @param data defines the assessment
     * @return Task that when run will delete given assessment
     * @throws AssessmentReadOnlyException if assessment is read_only
     */
    public AssessmentDeleteTask deleteAssessment(AssessmentData data) throws AssessmentReadOnlyException{
        if (data.isReadOnly()){
            throw new AssessmentReadOnlyException("assessment.readonly.cant.delete");
        }
        AssessmentDeleteTask task = new AssessmentDeleteTask(data.getId());
        // The document is closed locally only after the server delete succeeds.
        task.stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.equals(Worker.State.SUCCEEDED)) {
                remove(data.getClientDocumentId());
            }
        });
        return task;
    }

    /**
     * delete a designated assessment
     * 
     * @param id defines the assessment
     * @return Task that when run will delete given assessment
     */
    public AssessmentDeleteTask deleteAssessment(Long id){
        return new AssessmentDeleteTask(id);
    }
    
    /**
     * Get the number of documents being edited that have changed since they were loaded or last saved.
     * @return number of dirty documents
     */
    int countDirty(){
        int count = 0;
        for(ClientDocumentId id : mapIdToDocument.keySet()){
            if (isDirty(id)){
                count++;
            }
        }
        return count;
    }
    
    /**
     * An unknown id has no current document and is reported as dirty.
     */
    public boolean isDirty(ClientDocumentId id){
        IClientDocument current = mapIdToDocument.get(id);
        // if assessment is read-only it isn't dirty
        if(current instanceof AssessmentData && ((AssessmentData)current).isReadOnly()){
            return false;
        }
        IClientDocument original = mapIdToOriginal.get(id);
        return (current == null) || (original == null) || !current.equals(original);
    }
    
    /**
     * Convenience method for serializing a document to XML.
     */
    public synchronized String asXml(ClientDocumentId id) throws Exception{
        IClientDocument data = mapIdToDocument.get(id);
        if (data == null){
            throw new Exception(String.format(Res.get("docmgr.error.load.failed"), id.getValue()));
        }
        try{
            return IO.writeToText(data);
        }catch(Exception ex){
            // Only the message is rethrown; the cause is logged here.
            String msg = String.format(Res.get("docmgr.error.asxml.failed"));
            log.error(msg, ex );
            throw new Exception(msg);
        }
    }
    
    /**
     * Method for performing IO of a document to a given file.
     */
    public synchronized void saveAs(ClientDocumentId id, File destFile) throws Exception{
        String xml = asXml(id);
        // Overwrites destFile, encoded as UTF-8.
        FileUtils.write(destFile, xml, "UTF-8");
    }
    
    /**
     * Read in an AssessmentData from XML file and assign it a new ID.
     */
    public synchronized AssessmentData readFrom(File srcFile) throws Exception{
        AssessmentData data = IO.read(AssessmentData.class, srcFile);
        // Id 0 and a fresh UUID make the imported copy a new assessment that cannot collide with a
        // loaded one. It has no original, so saveAll writes it.
        data.setId(0L);
        String uuidStr = UUID.randomUUID().toString();
        data.setUuid(uuidStr);
        data.setClientDocumentId(new ClientDocumentId(uuidStr));
        put(data.getClientDocumentId(), data);
        return data;
    }
    
    

}
