/*
 * Builds an assessment report for one AssessmentData record as a Word document, then converts the
 * same package to PDF. generate opens the PDF output, creates the docx package and WML factory in
 * inherited fields, and every append method below writes paragraphs onto the end of that shared
 * main document part in call order: page and style setup, footer, title page, then the sections
 * listed in appendDocContent. The breach flow charts are JavaFX nodes, so createFlowChart runs
 * that part on the JavaFX application thread and blocks the generating thread until it finishes.
 * Labels come from resource bundles, and timestamps are epoch milliseconds rendered with the three
 * SimpleDateFormat fields; several fields treat zero as "not set".
 */
package com.oe.jca.reports;

import com.oe.common.bundles.Res;
import com.oe.common.model.IClientDocument;
import com.oe.common.reports.AbstractReportGenerator;
import com.oe.common.reports.IReportGenerator;
import com.oe.common.reports.ReportType;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.Analysis;
import com.oe.jca.model.AnnoAttach;
import com.oe.jca.model.AnnoNote;
import com.oe.jca.model.Annotations;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.Doc;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.model.Incident;
import com.oe.jca.model.Investigation;
import com.oe.jca.ui.chart.PlanPane;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.docx4j.Docx4J;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends AbstractReportGenerator, filling and reading its fields word, main, factory,
 * outWordPath, outPdfPath, outWordFile, outPdfFile and reportType. The no-argument constructor
 * sets no paths or data, while createGenerator returns a fully configured instance.
 */
public class JcaReportGenerator extends AbstractReportGenerator {
	
	private static final Logger log = LoggerFactory.getLogger(JcaReportGenerator.class);
	
	/**
	 * Font sizes passed as the size argument of createParagraph for the document title, section
	 * headers and subsection headers; SZ_NORMAL also sizes the centered analysis paragraphs.
	 */
	private final int SZ_DOC_TITLE          = 56;
    private final int SZ_TITLE_PAGE         = 44;
    private final int SZ_SECTION_HEADER     = 44;
    private final int SZ_SUBSECTION_HEADER  = 32;
    private final int SZ_NORMAL   			= 20;
    private final int SZ_TABLE_CELL 		= 24;
    
    /**
     * Localized strings, read once per instance when the field initializers run.
     */
    private final String YES                = Res.get("reportgen.yes");
    private final String NO                 = Res.get("reportgen.no");
    private final String PROPSEP            = Res.get("reportgen.comp.property.separator");
    private final String LABELSEP           = Res.get("reportgen.comp.label.separator");
    private final String DEFSEP            	= Res.get("reportgen.comp.defense.separator");
        
    /**
     * Patterns for date with 24-hour time, date only, and time only; the split pair lets one
     * timestamp show as separate date and time rows. Month abbreviations and hours follow the
     * default locale and time zone.
     */
    SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
    
    SimpleDateFormat formatDate = new SimpleDateFormat("dd-MMM-yyyy");
    
    SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
    
    /**
     * The record being reported; every section reads from it.
     */
    private AssessmentData data;
    
    // Only Used for Unit Testing 
    private boolean isUnitTestRunning = false;
	
	// default constructor
	public JcaReportGenerator() {}
	
	/**
	 * Stores the paths and record and derives the File objects that generate writes to; no file is
	 * created here.
	 */
	public JcaReportGenerator(String outWordPath, String outPdfPath, AssessmentData data, ReportType reportType) {
		this.outWordPath = outWordPath;
		this.outPdfPath  = outPdfPath;
		this.data        = data;
		this.reportType  = reportType;
		
		outWordFile = new File(this.outWordPath);
		outPdfFile  = new File(this.outPdfPath);
	}
	
	@Override
	public IReportGenerator createGenerator
					(String outWordPath, String outPdfPath, IClientDocument data, ReportType reportType) {
		// The cast throws ClassCastException when data is not an AssessmentData; reportType is
		// passed through unchanged.
		return new JcaReportGenerator(outWordPath, outPdfPath, (AssessmentData)data, reportType);
	}
	
	/**
     * Only Used for Unit Testing
     * Set unit test is running
     */ 
    public void setUnitTestIsRunning() {
        // Once set, createFlowChart returns before touching JavaFX, so the breaches section gets
        // only its header, with no charts and no "None".
        isUnitTestRunning = true;
    }
	
	/**
	 * generate report
	 */
	@Override
	public void generate() throws Exception {
		// Called outside the try, so an exception from it propagates as is, without the logging
		// and wrapping below, and before the PDF file is opened.
		verifyBeforeStart();
		
		// Generated Output file
		try (BufferedOutputStream outPdfStream = 
        			new BufferedOutputStream(new FileOutputStream(outPdfFile)))
        {
			// create docx
            					word  = WordprocessingMLPackage.createPackage(); 
            					// word, main and factory are shared fields that every append
            					// method writes through, so they must be set before any section is
            					// added.
            					main  = word.getMainDocumentPart();
            					factory = Context.getWmlObjectFactory();
    
    						        // Order matters because paragraphs are only ever appended:
    						        // setup and footer first, then the title page ahead of the
    						        // content sections.
    						        initPage();
						            initStylePart();
						            addFooterToDocument(word, main, factory);
    						        appendTitlePage();
        							// The docx is saved before the PDF conversion, so a conversion
        							// failure can still leave the Word file on disk; the PDF file
        							// was already created or truncated when its stream was opened.
        							appendDocContent(this.reportType);
        				
			// save to file
        									// docx file
									word.save(new File(outWordPath));
									
									// pdf file
									Docx4J.toPDF(word, outPdfStream);
                }
        
		catch(Exception ex)
        {
            // make config error message
            String msg = String.format(Res.get("reportgen.generate.failed"), 
                                        ex.getLocalizedMessage());
            // Any failure, including a RuntimeException handed back from the JavaFX thread by
            // createFlowChart, is logged and rethrown with the localized message;
            // try-with-resources has already closed the PDF stream when this runs.
            log.error(msg, ex);
            throw new Exception(msg, ex);
        }
	}
	
	/**
	 * TEST ONLY
	 * 
	 * sample of how to work with hyperlinks and bookmarks
	 */
	private void appendTestContent() {
		
		// how to append an internal link:
		// append empty paragraph
		appendEmptyParagraph();
		// Builds a paragraph with a bookmark, then a second paragraph with plain text, an external
		// link and more plain text.
		appendEmptyParagraph();
		// create paragraph object
		P p = factory.createP();
		// append to main part
		main.getContent().add(p);
		// create run object
		R r = factory.createR();
		// create text paragraph
		Text txt = factory.createText();
		// setSpace("preserve") marks the text so Word keeps its leading and trailing spaces.
		txt.setValue("Here is a bookmark in the document:");
		txt.setSpace("preserve");
		// append text run
		r.getContent().add(txt);
		// append run to paragraph
		p.getContent().add(r);
		// Adds the bookmark named testBookmark to p after its text run.
		appendBookmark(p, "testBookmark", " here is the bookmark ");
		
		// second way of creation of a paragaph
		// create paragraph
		p = factory.createP();
		// craete run
		R r1 = factory.createR();
		// add this run to paragraph
		p.getContent().add(r1);
		Text t = factory.createText();
		t.setValue("this will be a link: ");
		t.setSpace("preserve");
		// add the t to run
		r1.getContent().add(t);
		// append link
		appendExternalLink(p, "https://netbeans.org/images_www/articles/73/java/javafx-setup/new-project.png");
		// A further run after the link keeps plain text following it in the same paragraph.
		R r2 = factory.createR();
		Text t1 = factory.createText();
		t1.setValue(" this is just a text");
		t1.setSpace("preserve");
		r2.getContent().add(t1);
		p.getContent().add(r2);
		
		// Added to main only after its runs are in place, unlike the first paragraph, which was
		// added before being filled; both work because the list holds the paragraph by reference.
		main.getContent().add(p);
	}
	
	/**
	 * create Title page
	 * @throws FileNotFoundException 
	 */
	private void appendTitlePage() throws FileNotFoundException {

        // add logo
        String resourcePath = "/image/jcaReportLogo.png";
        
        // Loaded from the classpath; the title page is the logo paragraph, a blank paragraph, then
        // the title with a separator attached.
        InputStream is =  getClass().getResourceAsStream(resourcePath);

        P logo = createImageParagraph(is, "Assessment Report");
        main.getContent().add(logo);
        
        appendEmptyParagraph();

        
        // append document title
        String titleText1 = "ASSESSMENT";
        P pTitle1 = createParagraph("Title", SZ_DOC_TITLE, titleText1);
        attachSeparator(pTitle1);
        main.getContent().add(pTitle1);
         
	}
		
	/**
	 *  appending of document content (record after record)
	 */
	private void appendDocContent(ReportType reportType) {
				
			// Sections follow in this fixed order: incident, employee, investigation, breach
			// details, breaches with flow charts, suggested actions, attachments, definitions,
			// with page breaks between the larger sections.
			addIncident();
			appendEmptyParagraph();
    		
			addEmployee();
			appendPageBreak();
			
			addInvestigation();
			appendPageBreak();
			
			addBreachesDetail();
			appendPageBreak();
			
			addBreaches();
			addActions();
			
			appendEmptyParagraph();
			appendEmptyParagraph();
			
			addAttachments();
			appendPageBreak();
			
			definitions();
		}
	
	/**
	 * Writes an analysis section: conclusion, employee response, tags, then notes with author and
	 * timestamp.
	 */
	private void addAnalisys() {
		main.getContent().add(createParagraph("Title", SZ_SECTION_HEADER, JcaRes.get("reportgen.label.analysis")));
		Analysis analysis = data.getAnalysis();
		appendParagraph(JcaRes.get("reportgen.label.analysis.conclusion") + ": " + analysis.getConclusion());
		appendParagraph(JcaRes.get("reportgen.label.analysis.employee_response") + ": " 
		             + analysis.getEmployeeResponse());
		
		main.getContent().add(createCenteredParagraph("Normal", SZ_NORMAL, JcaRes.get("reportgen.label.analysis.annotations")));
		// todo: need template
		main.getContent().add(createCenteredParagraph("Normal", SZ_NORMAL, "<Annotations will follow>"));
		Annotations ann = analysis.getAnnotations();
		
		// tags
		main.getContent().add(createCenteredParagraph("Normal", SZ_NORMAL, JcaRes.get("reportgen.label.analysis.annotations.tags")));
		// Tags are joined with ", ", so two tags render as "x, y"; no tags gives an empty
		// paragraph.
		String tags = ann.getTags().stream()
	                .map(lng -> lng.toString())
	                .collect(Collectors.joining(", "));
		main.getContent().add(createNormalParagraph(tags));
		
		// notes
		main.getContent().add(createCenteredParagraph("Normal", SZ_NORMAL, JcaRes.get("reportgen.label.analysis.annotations.notes")));
		// Notes are ordered by date, oldest first; equal dates compare as 0, and because sorting
		// an ordered stream is stable they keep their list order.
		ann.getNotes().stream().sorted((o1,o2) -> { 
						return o1.getDate() > o2.getDate() 
								? 1 
										: o1.getDate() < o2.getDate() 
										  ? -1  
										  : 0; })
		.forEach(
				note -> {
					StringBuilder sb = new StringBuilder();
					// Each note becomes two paragraphs: the author with the italic formatted
					// timestamp, then the note text.
					P p = createNormalParagraph(note.getAuthor());
					// append date
					appendItalicText(p, " (" + format.format(new Date(note.getDate())) + ")");
					main.getContent().add(p);
				main.getContent().add(createNormalParagraph(note.getValue()));
				});
	}
	
	/**
	 * Add Breaches
	 */
	private void addBreaches() {
		// The header is written on the calling thread; the flow-chart content after it is appended
		// on the JavaFX thread while this thread waits.
		main.getContent().add(createParagraph("Title", SZ_SECTION_HEADER, JcaRes.get("reportgen.label.breaches")));
		createFlowChart();
	}
	
	/**
	 * create Flow Chart
	 */
	private void createFlowChart() {
		
		if (isUnitTestRunning)
            return;
		
		try {
		// The generating thread waits on this latch below until the FX task counts down, so
		// everything the task appends lands before addActions writes more. generate must therefore
		// not run on the JavaFX application thread, or the queued task could never run while await
		// blocks.
		CountDownLatch latch = new CountDownLatch(1);
		// A failure while building the section is handed back to this thread, which fails the
		// report with it.
		RuntimeException[] failure = new RuntimeException[1];
	    // All JavaFX node work, and the document appends for this section, happen inside this task
	    // on the FX thread.
	    Platform.runLater(() -> {
	    try {

			// With no breaches, only "None" is written.
			if(data.getBreaches().size() > 0 ) { 
				for (BreachData b : data.getBreaches()) {   
					
					ScrollPane scrollPane = new ScrollPane();
					
					// The header is the breach description plus the bundle entry keyed by the
					// start node's path; a start path "A" would read the key
					// breach.classification.A.
					main.getContent().add(createParagraph("Title", SZ_SUBSECTION_HEADER, 
							              b.getDescription() + " = "+ JcaRes.get("breach.classification." + b.getStart().getPath())));
					
					// The chart is built at scale 1.0 inside the given scroll pane, then given the
					// breach and rescaled to 0.9 before the snapshot is taken.
					PlanPane node = PlanPane.buildPlanPane(data, b.getStart(), scrollPane, 1.0);
					
					node.setBreachData(b, null);
			
					// Set scale to 0.9
					node.setScale(0.9);
					
					// An 800 by 600 utility stage hosts the scroll pane so that CSS can be applied
					// to it; the stage is never shown.
					Stage stage = new Stage(StageStyle.UTILITY);
	
					VBox root = new VBox();
	
					Scene scene = new Scene(root);
	
					scene.getStylesheets().add("style.css");
					scene.getStylesheets().add("/com/oe/jca/dutyFlowchart.css");
	
					stage.setScene(scene);
	
					stage.setWidth(800);
	
					stage.setHeight(600);
					
					root.getChildren().add(scrollPane);
					
					// The stage is never shown, so no pulse gives the scroll pane the skin that puts
					// the chart into the scene: applying the CSS here does, so the chart is styled.
					root.applyCss();
					// The snapshot paragraph for the scroll pane follows the breach header.
					main.getContent().add(createSnapshotParagraph(scrollPane, "PlanPane"));
					
					// Breach and Annotations 
					main.getContent().add(createParagraph("Title", SZ_SUBSECTION_HEADER, JcaRes.get("reportgen.label.breaches.attachments")));
					  
					// Lists the attachments from every annotation of this breach, one paragraph
					// each with filename and the date and time of its timestamp; a breach without
					// attachments gets only the header.
					for(Annotations a : b.getAnnotations()) {
						if(a.getAttachments().size() > 0 ) { 
							for(AnnoAttach att : a.getAttachments()) {
								appendParagraph("Filename : " + att.getFilename() + ",  Date & Time : " + formatDate.format(new Date(att.getDate())) + " " + formatTime.format(new Date(att.getDate())));
							}
						}
					} 
					
					main.getContent().add(createParagraph("Title", SZ_SUBSECTION_HEADER, JcaRes.get("reportgen.label.breaches.notes")));
					
					// Notes are listed in list order, unsorted unlike addAnalisys: a bold
					// date-time paragraph followed by the note text.
					for(Annotations a : b.getAnnotations()) { 
						if(a.getNotes().size() > 0) { 
							for(AnnoNote notes : a.getNotes()) {
								main.getContent().add(appendBoldText("Date & Time : " + formatDate.format(new Date(notes.getDate())) + " " + formatTime.format(new Date(notes.getDate()))));
								appendParagraph(notes.getValue());
							}    
						}
					} 
					
					
					// A page break after each breach, so the next breach's header and chart start
					// on a new page.
					appendPageBreak();
				} 	
		
		}
		else { 
			appendParagraph("None");
		}
	    	
	    } catch (RuntimeException e) {
	        // Only RuntimeExceptions are captured; the generating thread rethrows them after
	        // await, and generate then wraps them.
	        failure[0] = e;
	    } finally {
	        // Counted down after the last breach (or "None") has been appended, or after a
	        // failure. This is what releases the generating thread.
	        latch.countDown();
	    }
			});
	    latch.await();
	    if (failure[0] != null) {
	        throw failure[0];
	    }
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Add Attachments
	 */
	private void addAttachments() {
		
		main.getContent().add(createParagraph("Title", SZ_SECTION_HEADER, JcaRes.get("reportgen.label.attachments")));
		
		// Lists the record's own attachments, separate from the per-breach lists; an empty list
		// writes "None".
		Annotations ds = data.getAnnotations(); 
		
		if(ds.getAttachments().size() > 0 ) { 
			for(AnnoAttach a : ds.getAttachments()) {
				appendParagraph("Filename : " + a.getFilename() + ",  Date & Time : " + formatDate.format(new Date(a.getDate())) + " " + formatTime.format(new Date(a.getDate())));
			}    
		} else {
			appendParagraph("None");
		}
	}
	
	/**
	 * Add Suggested Actions
	 */
	private void addActions() {
		
		main.getContent().add(createParagraph("Title", SZ_SECTION_HEADER, JcaRes.get("reportgen.label.actions")));
		
		// One block per breach: description, duty, finding, system action and employee action,
		// each a bold label paragraph completed with its value. The separator paragraph is added
		// before the first block and again after each block.
		if(data.getBreaches().size() > 0) {  
			P separator = createParagraph("Normal", 1, "");
            attachSeparator(separator);
            main.getContent().add(separator);
			
            for(BreachData b : data.getBreaches()) {
            	P breach = appendBoldText(JcaRes.get("reportgen.label.actions.breach") + ": ");
            	appendBoldParagraph(breach, b.getDescription());
            	P type = appendBoldText(JcaRes.get("reportgen.label.actions.type") + ": ");
            	appendBoldParagraph(type, b.getDuty());
            	P assessment = appendBoldText(JcaRes.get("reportgen.label.actions.assessment") + ": ");
            	appendBoldParagraph(assessment, b.getFinding());
            	P systemAction = appendBoldText(JcaRes.get("reportgen.label.actions.systemAction") + ": ");
            	appendBoldParagraph(systemAction, b.getSystemAction());
            	P employeeAction = appendBoldText(JcaRes.get("reportgen.label.actions.employeeAction") + ": ");
            	appendBoldParagraph(employeeAction, b.getEmployeeAction());
            	
            	attachSeparator(separator);
                main.getContent().add(separator);
            }
		}
		else { 
			appendParagraph("None");
		}
	}
	
	/*
	 * Add Breaches Detail 
	 */           
	private void addBreachesDetail() {
		main.getContent().add(createParagraph("Title", SZ_SECTION_HEADER, JcaRes.get("reportgen.label.breachesDetail")));
		if(data.getBreaches().size() > 0 ) {
			
			P separator = createParagraph("Normal", 1, "");
            attachSeparator(separator);
            main.getContent().add(separator);
			
			for(BreachData b : data.getBreaches()) {
				// The classification comes from the first letter of the breach path: A to E pick
				// the matching breach.classification entry, and anything else keeps "-". For a
				// path "C1" the text is breach.classification.C.
				String text = "-";
				P conduct = appendBoldText(JcaRes.get("reportgen.label.breachTable.header.conduct") + ": ");
                appendBoldParagraph(conduct, b.getDescription());
				
				if(b.getPath().getPath().startsWith("A")) {
					text = JcaRes.get("breach.classification.A");
				}
				else if(b.getPath().getPath().startsWith("B")) {
					text = JcaRes.get("breach.classification.B");
				}
				else if(b.getPath().getPath().startsWith("C")) {
					text = JcaRes.get("breach.classification.C");
				}
				else if(b.getPath().getPath().startsWith("D")) {
					text = JcaRes.get("breach.classification.D");
				}
				else if(b.getPath().getPath().startsWith("E")) {
					text = JcaRes.get("breach.classification.E");
				}
                P breach = appendBoldText(JcaRes.get("reportgen.label.breachTable.header.Class.duty.breach") + ": ");
                appendBoldParagraph(breach, text);
                
                // Optional rows depend on that letter and each needs a non-empty value: value
                // encroached only for A, expectation only for B or C, harm for every letter except
                // B. A path starting with B, with expectation and harm both set, shows the
                // expectation but not the harm.
                if(!b.getEncroached().isEmpty() && b.getPath().getPath().startsWith("A")) {
                	P encroached = appendBoldText(JcaRes.get("reportgen.label.breachTable.header.value.encroached") + ": ");
                    appendBoldParagraph(encroached, b.getEncroached());
                }
                
                if(!b.getExpectation().isEmpty() && ( b.getPath().getPath().startsWith("B") || 
            		 b.getPath().getPath().startsWith("C"))){
                	P expectation = appendBoldText(JcaRes.get("reportgen.label.breachTable.header.expectation") + ": ");
                    appendBoldParagraph(expectation, b.getExpectation());
                }
                
                if(!b.getHarm().isEmpty() && !b.getPath().getPath().startsWith("B")) {
                	P harm = appendBoldText(JcaRes.get("reportgen.label.breachTable.header.harm") + ": ");
                    appendBoldParagraph(harm, b.getHarm());
                }
                
                attachSeparator(separator);
                main.getContent().add(separator);
			}
		}
		else { 
			appendParagraph("None");
		}
	}
	
	/**
	 * Add Investigation
	 */
	private void addInvestigation() {
	        
			main.getContent().add(createParagraph("Title", SZ_SECTION_HEADER, JcaRes.get("reportgen.label.investigation")));
	        Investigation inv = data.getInvestigation();
	        
	        
		        // Six fixed subsections, each a header and its text, with a blank paragraph after
		        // every subsection but the last.
		        appendSubsectionHeader(JcaRes.get("reportgen.label.investigation.actual"));
		        appendParagraph(inv.getActual());
		        
		        appendEmptyParagraph();
		        
		        appendSubsectionHeader(JcaRes.get("reportgen.label.investigation.expect"));
		        appendParagraph(inv.getExpect());
		        
		        appendEmptyParagraph();
		        
		        appendSubsectionHeader(JcaRes.get("reportgen.label.investigation.required"));
		        appendParagraph(inv.getRequired());
		        
		        appendEmptyParagraph();
		        
		        appendSubsectionHeader(JcaRes.get("reportgen.label.investigation.explain"));
		        appendParagraph(inv.getExplain());
		        
		        appendEmptyParagraph();
		        
		        appendSubsectionHeader(JcaRes.get("reportgen.label.investigation.respond"));
		        appendParagraph(inv.getRespond());
		        
		        appendEmptyParagraph();
		        
		        appendSubsectionHeader(JcaRes.get("reportgen.label.investigation.additional.comments"));
		        appendParagraph(inv.getAdditionalComments());
	}
		
	/**
	 * Add Employee Information
	 */
	private void addEmployee() {
		
		// Uses the subsection size for its header, unlike the other section headers.
		main.getContent().add(createParagraph("Title", SZ_SUBSECTION_HEADER, JcaRes.get("reportgen.label.employee")));
		
		  // A NullPointerException anywhere below is printed and swallowed, so the section stops
		  // at the failing row and the report continues.
		  try {
		        EmployeeInfo employeeInfo = data.getEmployeeInfo();
		        
		        P name = appendBoldText(JcaRes.get("reportgen.label.employee.name") + ": ");
		        appendBoldParagraph(name, employeeInfo.getFirstName() + " " + employeeInfo.getLastName());
		        
		        P title = appendBoldText(JcaRes.get("reportgen.label.employee.title") + ": ");
		        appendBoldParagraph(title, employeeInfo.getTitle());
		        
		        P email = appendBoldText(JcaRes.get("reportgen.label.employee.email") + ": ");
		        appendBoldParagraph(email, employeeInfo.getEmail());
		        
		        P employeeNumber = appendBoldText(JcaRes.get("reportgen.label.employee.employeeNumber") + ": ");
		        appendBoldParagraph(employeeNumber, employeeInfo.getNumber());
		        
		        P hired = appendBoldText(JcaRes.get("reportgen.label.employee.date.hired") + ": ");
				// A hire date of zero counts as unset and writes an empty value.
				if(employeeInfo.getDateHired() != 0) {
					appendBoldParagraph(hired, formatDate.format(new Date(employeeInfo.getDateHired())));
				}
				else {
					appendBoldParagraph(hired, "");
				}
		        P org = appendBoldText(JcaRes.get("reportgen.label.employee.org") + ": ");
		        // A missing organization writes ""; only the first location and the first
		        // department are shown, and an empty list gives "".
		        appendBoldParagraph(org, String.valueOf(employeeInfo.getOrganization() != null ? employeeInfo.getOrganization().getName() : ""));
		        
		        P location = appendBoldText(JcaRes.get("reportgen.label.employee.location") + ": ");
		        appendBoldParagraph(location, String.valueOf(employeeInfo.getLocations().size() > 0 ?  employeeInfo.getLocations().get(0).getName() : ""));
		        
		        P dep = appendBoldText(JcaRes.get("reportgen.label.employee.dep") + ": ");
		        appendBoldParagraph(dep, String.valueOf(employeeInfo.getDepartments().size() > 0 ?  employeeInfo.getDepartments().get(0).getName() : ""));
		        
				
		       }
			   catch (NullPointerException e) {
				e.printStackTrace();
			}
	}

	/**
	 *  Add Incident
	 */
	private void addIncident() {
		// The document name serves as this section's header.
		Doc doc = data.getDoc();
		EmployeeInfo employeeInfo = data.getEmployeeInfo();
		main.getContent().add(createParagraph("Title", SZ_SECTION_HEADER, doc.getName()));
		

		
		Incident incident = data.getIncident();
		
		// Each row is a bold label paragraph completed by appendBoldParagraph with the value;
		// unlike in definitions, the label paragraph is not added to main directly here.
		P loc = appendBoldText(JcaRes.get("reportgen.label.incident.location") + ": ");
		appendBoldParagraph(loc, incident.getLocation());
		
		P began_breach_date = appendBoldText(JcaRes.get("reportgen.label.incident.began_breach_date") + ": ");
		// Start date and start time are separate rows from the same timestamp, and zero writes
		// empty values for both; the end and last-modified rows follow the same pattern.
		if(incident.getDateBreach() != 0) {
			appendBoldParagraph(began_breach_date, formatDate.format(new Date(incident.getDateBreach())));
		}
		else {
			appendBoldParagraph(began_breach_date, "");
		}
		
		P began_breach_time = appendBoldText(JcaRes.get("reportgen.label.incident.began_breach_time") + ": ");
		if(incident.getDateBreach() != 0) {
			appendBoldParagraph(began_breach_time, formatTime.format(new Date(incident.getDateBreach())));
		}
		else {
			appendBoldParagraph(began_breach_time, "");
		}
		
		P ended_breach_date = appendBoldText(JcaRes.get("reportgen.label.incident.ended_breach_date") + ": ");
		if(incident.getEventEndedDate() != 0) {
			appendBoldParagraph(ended_breach_date, formatDate.format(new Date(incident.getEventEndedDate())));
		}
		else {
			appendBoldParagraph(ended_breach_date, "");
		}
		
		P ended_breach_time = appendBoldText(JcaRes.get("reportgen.label.incident.ended_breach_time") + ": ");
		if(incident.getEventEndedDate() != 0) {
			appendBoldParagraph(ended_breach_time, formatTime.format(new Date(incident.getEventEndedDate())));
		}
		else {
			appendBoldParagraph(ended_breach_time, "");
		}
		
		P date_analysis_date = appendBoldText(JcaRes.get("reportgen.label.incident.date_analysis_date") + ": ");
		// The analysis timestamp is formatted with no zero check, so zero prints the epoch in the
		// default time zone.
		appendBoldParagraph(date_analysis_date, formatDate.format(new Date(incident.getDateAnalysis())));
	
		P date_analysis_time = appendBoldText(JcaRes.get("reportgen.label.incident.date_analysis_time") + ": ");
		appendBoldParagraph(date_analysis_time, formatTime.format(new Date(incident.getDateAnalysis())));
		
		P lastModifiedDate = appendBoldText(JcaRes.get("reportgen.label.last.modified.date") + ": ");
		// The submit timestamp fills the last-modified rows.
		if(incident.getDateSubmit() != 0) {
			appendBoldParagraph(lastModifiedDate, formatDate.format(new Date(incident.getDateSubmit())));
		}
		else {
			appendBoldParagraph(lastModifiedDate, "");
		}
		
		P lastModifiedTime = appendBoldText(JcaRes.get("reportgen.label.last.modified.time") + ": ");
		if(incident.getDateSubmit() != 0) {
			appendBoldParagraph(lastModifiedTime, formatTime.format(new Date(incident.getDateSubmit())));
		}
		else {
			appendBoldParagraph(lastModifiedTime, "");
		}
		
		P author = appendBoldText(JcaRes.get("reportgen.label.employee.author") + ": ");
		appendBoldParagraph(author, doc.getAuthor());
	}
	
	/**
	 *  Add Definitions
	 */
	private void definitions() {
		// Term labels come from the bundle, while the explanations are fixed English text; each
		// term is a bold paragraph added to main, followed by a normal paragraph.
		main.getContent().add(createParagraph("Title", SZ_SECTION_HEADER, JcaRes.get("reportgen.label.definitions")));
		
		main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.at-risk.behavior") ));
		
		appendParagraph("behavioral choice that increases risk where risk is not recognized, or is mistakenly believed to be justified");
		
		main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.coaching") ));
		
		appendParagraph("a values-supportive discussion with the employee on the need to engage in better behavior choices");
		
		// From this term on, each label gets a trailing newline inside the bold text; the first
		// two terms do not.
		main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.disciplinary.action") + "\n" ));
		
		appendParagraph("actions beyond remedial, up to and including punitive action or termination");
		
		main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.human.error") + "\n" ));
		
		appendParagraph("inadvertently doing other than what was intended: a slip, lapse, or mistake");
		
		main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.impossibility") + "\n"));
		
		appendParagraph("condition outside of employee\u2019s control that prevents duty from being fulfilled");
		
		main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.knowingly.cause.harm") + "\n" ));
		
		appendParagraph("having knowledge that harm is practically certain to occur");
		
		main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.performance.shaping.factors") + "\n" ));
		
		appendParagraph("attributes that impact the likelihood of human errors or behavioral drift");
		
		main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.punitive.action") + "\n" ));
		
		appendParagraph("punitive deterrent to encourage an individual or group to refrain from undesired behavioral choices");
		
		main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.purpose.to.cause.harm") + "\n" ));
		
		appendParagraph("conscious objective to cause harm");
		
		main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.reckless.behavior") + "\n" ));
		
		appendParagraph("behavioral choice to consciously disregard a substantial and unjustifiable risk");
		
		main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.remedial.action") + "\n" ));
		
		appendParagraph("actions taken to aid employee including education, training, and/or reassignment to task appropriate to knowledge and skill");
		
		
		main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.substantial.and.unjustifiable.risk") + "\n" ));
		
		appendParagraph("a behavior choice where the risk or harm outweighs the social benefit attached to the behavior");
	}
	
	
}
