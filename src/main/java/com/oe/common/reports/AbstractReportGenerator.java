/*
 * Wraps a docx4j WordprocessingMLPackage with helpers for a subclass's report. verifyBeforeStart
 * checks the output files. initPage and initStylePart set the page and the fonts, and they need
 * word, main and factory to be assigned first; addFooterToDocument adds page numbering. The create
 * helpers return paragraphs for the caller to add to main, while the append helpers add to main
 * themselves or to a given paragraph. All text passes through createEmptyParagraph and createRun,
 * which give both the paragraph mark and the runs an explicit half-point size.
 */
package com.oe.common.reports;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.model.structure.MarginsWellKnown;
import org.docx4j.model.structure.PageDimensions;
import org.docx4j.model.structure.PageSizePaper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.openpackaging.parts.relationships.Namespaces;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTBorder;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.Color;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.ParaRPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STBorder;
import org.docx4j.wml.STBrType;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Text;
import org.docx4j.wml.U;
import org.docx4j.wml.UnderlineEnumeration;

/**
 * Base of the docx4j report generators: the package being built and the helpers that add
 * paragraphs, images, breaks, bookmarks and links to it. The subclass creates the package in
 * generate(), composes the document and saves the Word file and the PDF itself. Sizes are in
 * half-points, as in Word (20 = 10 pt).
 */
public abstract class AbstractReportGenerator implements IReportGenerator {
    /**
     * Body text at 10 pt.
     */
    private static final int SZ_NORMAL = 20;
    /**
     * Subsection headers at 12 pt.
     */
    private static final int SZ_SUBSECTION = 24;
    /**
     * Footer text at 8 pt.
     */
    private static final int SZ_FOOTER = 16;
    /**
     * Written into all four script slots of the run fonts by initStylePart.
     */
    private static final String FONT = "Helvetica";

    protected String outWordPath;
    protected String outPdfPath;
    protected ReportType reportType;
    protected File outWordFile;
    protected File outPdfFile;
    /**
     * The subclass must assign word, main and factory before any helper runs, since the helpers
     * use them without checking.
     */
    protected WordprocessingMLPackage word;
    protected MainDocumentPart main;
    protected ObjectFactory factory;

    // ids of the images and bookmarks, unique within one document
    private int imageId = 1;
    /**
     * Image ids start at 1 and bookmark ids at 0; each is read and then incremented, so ids keep
     * growing for as long as this instance is used.
     */
    private int bookmarkId = 0;

    /**
     * Both output files must be set and their folders must exist.
     */
    protected void verifyBeforeStart() {
        // Checked first because the loop below calls methods on both files.
        if (outWordFile == null || outPdfFile == null) {
            throw new IllegalStateException("The report output files are not set");
        }
        for (File file : new File[] { outWordFile, outPdfFile }) {
            // getAbsoluteFile comes first so that a bare name such as report.docx has the working
            // directory as its parent instead of null.
            if (!file.getAbsoluteFile().getParentFile().isDirectory()) {
                throw new IllegalStateException("No folder for the report file " + file.getAbsolutePath());
            }
        }
    }

    /**
     * US Letter, portrait, one-inch margins.
     */
    protected void initPage() {
        // Only the first section changes; any further sections keep their own page settings.
        PageDimensions page = word.getDocumentModel().getSections().get(0).getPageDimensions();
        // false selects portrait rather than landscape.
        page.setPgSize(PageSizePaper.LETTER, false);
        page.setMargins(MarginsWellKnown.NORMAL);
    }

    /**
     * All text in Helvetica instead of the theme fonts: a PDF standard font, so the PDF has its bold
     * and italics on any system (Word shows Arial where Helvetica is missing). Title (the section
     * headers) keeps with the next paragraph and loses the default style's bottom border: lines are
     * drawn only by attachSeparator.
     */
    protected void initStylePart() {
        RFonts fonts = factory.createRFonts();
        fonts.setAscii(FONT);
        fonts.setHAnsi(FONT);
        fonts.setEastAsia(FONT);
        fonts.setCs(FONT);
        StyleDefinitionsPart styles = main.getStyleDefinitionsPart();
        // The document defaults reach every style that sets no font of its own.
        styles.getJaxbElement().getDocDefaults().getRPrDefault().getRPr().setRFonts(fonts);

        Style title = styles.getStyleById("Title");
        title.getPPr().setPBdr(null);
        title.getPPr().setKeepNext(new BooleanDefaultTrue());
        // Title carries its own run fonts, which would win over the defaults, so it is given the
        // same fonts.
        title.getRPr().setRFonts(fonts);
    }

    /**
     * Puts the page number and the page count ("3 / 12") centred in the footer of every page.
     */
    protected void addFooterToDocument(WordprocessingMLPackage word, MainDocumentPart main, ObjectFactory factory)
            throws Exception {
        FooterPart footerPart = new FooterPart();
        // Registers the footer part with the main part and returns the relationship whose id the
        // section's footer reference points to below.
        Relationship rel = main.addTargetPart(footerPart);

        // This helper and createRun use the factory field, not the factory parameter.
        P p = createEmptyParagraph("Normal", SZ_FOOTER);
        center(p);
        // Each field holds a placeholder run "1" that shows until the field is updated.
        p.getContent().add(factory.createPFldSimple(createField(" PAGE ", "1")));
        p.getContent().add(createRun(" / ", SZ_FOOTER));
        p.getContent().add(factory.createPFldSimple(createField(" NUMPAGES ", "1")));
        Ftr ftr = factory.createFtr();
        ftr.getContent().add(p);
        footerPart.setJaxbElement(ftr);

        FooterReference ref = factory.createFooterReference();
        ref.setId(rel.getId());
        // DEFAULT is the footer of every page, since no first-page or even-page footer is set.
        ref.setType(HdrFtrRef.DEFAULT);
        SectPr sectPr = word.getDocumentModel().getSections().get(0).getSectPr();
        sectPr.getEGHdrFtrReferences().add(ref);
    }

    /**
     * A paragraph of the given style holding the text at the given size.
     */
    protected P createParagraph(String style, int size, String text) {
        P p = createEmptyParagraph(style, size);
        p.getContent().add(createRun(text, size));
        return p;
    }

    protected P createCenteredParagraph(String style, int size, String text) {
        P p = createParagraph(style, size, text);
        center(p);
        return p;
    }

    protected P createNormalParagraph(String text) {
        return createParagraph("Normal", SZ_NORMAL, text);
    }

    /**
     * A centred paragraph with the image, scaled down to the page width if wider. The stream is
     * read to its end and closed; a null stream (a missing resource) is a FileNotFoundException.
     */
    protected P createImageParagraph(InputStream img, String altText) throws FileNotFoundException {
        // Checked first so that a missing classpath resource gets an error naming it, instead of a
        // NullPointerException from readAllBytes.
        if (img == null) {
            throw new FileNotFoundException("No image for " + altText);
        }
        try (InputStream in = img) {
            // altText also serves as the image part's file name.
            return createImageParagraph(in.readAllBytes(), altText, altText);
        } catch (IOException ex) {
            // Read errors become unchecked, so the method needs to declare only
            // FileNotFoundException.
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * A picture of the scroll pane's whole content (not only the part in view), as a PNG image
     * paragraph. Call it on the JavaFX application thread.
     */
    protected P createSnapshotParagraph(ScrollPane node, String name) {
        // Snapshotting the content node instead of the pane captures the content at its full size,
        // with default snapshot parameters.
        WritableImage snapshot = node.getContent().snapshot(new SnapshotParameters(), null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            // fromFXImage converts to a BufferedImage that ImageIO can encode; PNG keeps the
            // picture lossless.
            ImageIO.write(SwingFXUtils.fromFXImage(snapshot, null), "png", png);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // The image part's file name gets .png added, and the alt text keeps the bare name.
        return createImageParagraph(png.toByteArray(), name + ".png", name);
    }

    /**
     * A new Normal paragraph starting with the text in bold. It is not added to the document: the
     * caller adds it, or passes it to appendBoldParagraph.
     */
    protected P appendBoldText(String text) {
        P p = createEmptyParagraph("Normal", SZ_NORMAL);
        R r = createRun(text, SZ_NORMAL);
        // createRun always sets an RPr, so getRPr is never null here.
        r.getRPr().setB(new BooleanDefaultTrue());
        p.getContent().add(r);
        return p;
    }

    /**
     * Appends the text (not bold) to a paragraph begun by appendBoldText, and adds the paragraph
     * to the document.
     */
    protected void appendBoldParagraph(P p, String text) {
        p.getContent().add(createRun(text, SZ_NORMAL));
        // main takes p here, so the caller must not add it as well.
        main.getContent().add(p);
    }

    /**
     * Appends the text in italics to the paragraph; the caller adds the paragraph.
     */
    protected void appendItalicText(P p, String text) {
        R r = createRun(text, SZ_NORMAL);
        r.getRPr().setI(new BooleanDefaultTrue());
        p.getContent().add(r);
    }

    protected void appendParagraph(String text) {
        main.getContent().add(createNormalParagraph(text));
    }

    /**
     * A bold header a little larger than the text, kept with the paragraph that follows.
     */
    protected void appendSubsectionHeader(String text) {
        P p = createParagraph("Normal", SZ_SUBSECTION, text);
        p.getPPr().setKeepNext(new BooleanDefaultTrue());
        ((R) p.getContent().get(0)).getRPr().setB(new BooleanDefaultTrue());
        main.getContent().add(p);
    }

    protected void appendEmptyParagraph() {
        // Unlike createEmptyParagraph, this sets no style or size of its own.
        main.getContent().add(factory.createP());
    }

    protected void appendPageBreak() {
        Br br = factory.createBr();
        // A page-type break in a paragraph of its own, so the content after it starts on a new
        // page.
        br.setType(STBrType.PAGE);
        R r = factory.createR();
        r.getContent().add(br);
        P p = factory.createP();
        p.getContent().add(r);
        main.getContent().add(p);
    }

    /**
     * Draws a line under the paragraph. Attaching it again to the same paragraph changes nothing.
     */
    protected void attachSeparator(P p) {
        // Paragraphs made by factory.createP, like those from appendEmptyParagraph, have no PPr
        // yet.
        if (p.getPPr() == null) {
            p.setPPr(factory.createPPr());
        }
        CTBorder bottom = factory.createCTBorder();
        bottom.setVal(STBorder.SINGLE);
        // Border sizes are in eighths of a point, so 8 draws a 1 pt line; a space of 1 puts it one
        // point below the text.
        bottom.setSz(BigInteger.valueOf(8));
        bottom.setSpace(BigInteger.ONE);
        bottom.setColor("auto");
        PPrBase.PBdr border = factory.createPPrBasePBdr();
        border.setBottom(bottom);
        // Replaces the whole border set, including any top or side borders the paragraph had.
        p.getPPr().setPBdr(border);
    }

    /**
     * Appends the text to the paragraph as a bookmark with the given name.
     */
    protected void appendBookmark(P p, String name, String text) {
        // Post-increment gives the first bookmark id 0 and the next one 1; the start and end share
        // the id so that they pair up.
        BigInteger id = BigInteger.valueOf(bookmarkId++);
        CTBookmark start = factory.createCTBookmark();
        start.setId(id);
        start.setName(name);
        CTMarkupRange end = factory.createCTMarkupRange();
        end.setId(id);
        p.getContent().add(factory.createPBookmarkStart(start));
        p.getContent().add(createRun(text, SZ_NORMAL));
        p.getContent().add(factory.createPBookmarkEnd(end));
    }

    /**
     * Appends a link to the URL, showing the URL itself in blue and underlined.
     */
    protected void appendExternalLink(P p, String url) {
        Relationship rel = new org.docx4j.relationships.ObjectFactory().createRelationship();
        rel.setType(Namespaces.HYPERLINK);
        rel.setTarget(url);
        // External marks the target as a URL outside the package rather than a part inside it.
        rel.setTargetMode("External");
        main.getRelationshipsPart().addRelationship(rel);

        R r = createRun(url, SZ_NORMAL);
        Color color = factory.createColor();
        // Hex RGB for pure blue.
        color.setVal("0000FF");
        r.getRPr().setColor(color);
        U u = factory.createU();
        u.setVal(UnderlineEnumeration.SINGLE);
        r.getRPr().setU(u);
        P.Hyperlink link = factory.createPHyperlink();
        // The hyperlink refers to the relationship by the id it carries after addRelationship.
        link.setId(rel.getId());
        link.getContent().add(r);
        p.getContent().add(factory.createPHyperlink(link));
    }

    private P createImageParagraph(byte[] bytes, String fileName, String altText) {
        try {
            BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(word, bytes);
            // The same counter value serves as both id arguments; false embeds the image bytes
            // instead of linking to an outside file.
            Inline inline = imagePart.createImageInline(fileName, altText, imageId, imageId, false);
            imageId++;
            Drawing drawing = factory.createDrawing();
            drawing.getAnchorOrInline().add(inline);
            R r = factory.createR();
            r.getContent().add(drawing);
            P p = createEmptyParagraph("Normal", SZ_NORMAL);
            center(p);
            p.getContent().add(r);
            return p;
        } catch (Exception ex) {
            // Any failure here, with the image bytes or with docx4j, becomes an unchecked error
            // naming the file.
            throw new IllegalStateException("Cannot add the image " + fileName + " to the report", ex);
        }
    }

    private P createEmptyParagraph(String style, int size) {
        PPrBase.PStyle pStyle = factory.createPPrBasePStyle();
        pStyle.setVal(style);
        // the paragraph mark gets the size too, so an empty paragraph is as high as its text
        ParaRPr markRPr = factory.createParaRPr();
        markRPr.setSz(createSize(size));
        PPr pPr = factory.createPPr();
        pPr.setPStyle(pStyle);
        pPr.setRPr(markRPr);
        P p = factory.createP();
        p.setPPr(pPr);
        return p;
    }

    private void center(P p) {
        Jc jc = factory.createJc();
        jc.setVal(JcEnumeration.CENTER);
        p.getPPr().setJc(jc);
    }

    private R createRun(String text, int size) {
        Text t = factory.createText();
        t.setValue(text);
        // preserve keeps leading and trailing spaces, such as those around " / " in the footer.
        t.setSpace("preserve");
        RPr rPr = factory.createRPr();
        rPr.setSz(createSize(size));
        // szCs gives complex-script text the same size, which would otherwise keep the style's
        // size.
        rPr.setSzCs(createSize(size));
        R r = factory.createR();
        r.setRPr(rPr);
        r.getContent().add(t);
        return r;
    }

    private HpsMeasure createSize(int size) {
        HpsMeasure measure = factory.createHpsMeasure();
        measure.setVal(BigInteger.valueOf(size));
        return measure;
    }

    private CTSimpleField createField(String instruction, String placeholder) {
        CTSimpleField field = factory.createCTSimpleField();
        field.setInstr(instruction);
        // The placeholder run uses the footer size so it matches the text around the field.
        field.getContent().add(createRun(placeholder, SZ_FOOTER));
        return field;
    }
}
