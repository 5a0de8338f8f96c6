/*
 * Lays out a yes/no decision chart on a row/column grid, joining each non-root stage to its parent
 * by a YesNoButton with a line, and handles zoom and the selected stage. A subclass's
 * createElements runs from the constructor and fills the shared maps through addStage.
 * layoutChildren then sizes every column to its widest stage and every row to its tallest, centres
 * each stage in its cell and places the buttons. Breach data sets the active path: parseBreachData
 * disables everything, then re-enables the stages and buttons whose ids are prefixes of that path.
 * Zoom is one Scale on zoomGroup, the product of the user scale and fixedScale.
 */
package com.oe.jca.ui.chart;

import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.JcaId;
import com.oe.jca.ui.chart.components.ChartStage;
import com.oe.jca.ui.chart.components.YesNoButton;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.Initializable;
import javafx.scene.Group;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Pane;
import javafx.scene.transform.Scale;

import org.apache.log4j.Logger;

public abstract class PlanPane extends Pane implements Initializable {
    private static final Logger log = Logger.getLogger(PlanPane.class);
    /**
     * Gap left between columns (buttonWidth) and between rows (buttonHeight) for the yes/no
     * buttons; getColumnStart and getRowStart add one gap per earlier column or row.
     */
    private static double buttonHeight = 80;
    private static double buttonWidth = 140;
    private ScrollPane scrollPane;

    public ChartStage getSelectedStage() {
        return selectedStage.get();
    }

    public SimpleObjectProperty<ChartStage> selectedStageProperty() {
        return selectedStage;
    }

    private final AssessmentData assessmentData;

    /**
     * Stages grouped by grid cell. A cell may hold more than one stage, and updateButtonPosition
     * then attaches lines to the stage marked current.
     */
    private Map<Position, List<ChartStage>> cellsContents;
    private Map<JcaId, YesNoButton> yesNoButtons;
    private Map<JcaId, ChartStage> stages;
    /**
     * Column and row of each stage, written only by addStage together with stages, so every key
     * here also has a stage; layoutChildren relies on that.
     */
    private Map<JcaId, Integer> columns;
    private Map<JcaId, Integer> rows;
    /**
     * One more than the largest row or column index given to addStage, and at least 1.
     */
    private int totalColumns = 1;
    private int totalRows = 1;
    private BreachData breachData;
    /**
     * Selected stage. setSelectedStage passes it through null before the new value, so listeners
     * see two changes.
     */
    private SimpleObjectProperty<ChartStage> selectedStage = new SimpleObjectProperty<>(null);
    // used to make the initial resize of the pane
    private double fixedScale;

    private final Group zoomGroup = new Group();
    private final Group contentGroup;

    /**
     * User zoom, changed by the scroll wheel and the fit methods; the applied factor is scale *
     * fixedScale.
     */
    private Double scale = 1.0;

    /**
     * Last stage framed by centerStage; a second call for the same stage returns at once.
     */
    private ChartStage lastPositionedStage;

    /**
     * The maps are created before createElements, because the subclass calls addStage from there;
     * subclass fields are not yet initialised at that point. The pane sits in zoomGroup, which
     * sits in contentGroup.
     */
    public PlanPane(AssessmentData assessmentData) {
        cellsContents = new HashMap<>();
        yesNoButtons = new HashMap<>();
        stages = new HashMap<>();
        columns = new HashMap<>();
        rows = new HashMap<>();
        this.assessmentData = assessmentData;
        contentGroup = new Group();
        zoomGroup.getChildren().add(this);
        contentGroup.getChildren().add(zoomGroup);
        this.getStyleClass().add("chart-pane");
        createElements();
        // The scroll wheel zooms instead of scrolling. Up multiplies the scale by 1.05, down by 2
        // - 1.05 = 0.95, so one step each way gives 0.9975, not exactly 1. Consuming the event
        // keeps the scroll pane from also moving.
        setOnScroll(event -> {
            if (getSelectedStage() != null) getSelectedStage().hideAdvisor();
            double zoomFactor = 1.05;
            double deltaY = event.getDeltaY();
            // A scroll with no vertical part (sideways, or a touchpad's) does not zoom.
            if (deltaY == 0) return;
            if (deltaY < 0) {
                zoomFactor = 2.0 - zoomFactor;
            }
            setScale(scale * zoomFactor);
            event.consume();
        });
    }

    /**
     * Clearing the transform list first keeps scales from stacking. The pivot 0,0 keeps the
     * top-left corner fixed. Example: scale 1.05 with fixedScale 0.8 applies 0.84.
     */
    public void setScale(double scale) {
        this.scale = scale;
        zoomGroup.getTransforms().clear();
        zoomGroup.getTransforms().add(
                new Scale(this.scale * fixedScale, this.scale * fixedScale, 0, 0));

    }

    /**
     * Re-applies the current user scale so the new base takes effect at once.
     */
    public void setFixedScale(double fixedScale) {
        this.fixedScale = fixedScale;
        setScale(getScale());
    }

    public double getFixedScale() {
        return fixedScale;
    }

    /**
     * The scroll pane holds contentGroup, whose bounds include zoomGroup's Scale, so the scroll
     * range follows the zoom. The fit is deferred until after the current pulse.
     */
    private void setScrollPane(final ScrollPane scrollPane) {
        this.scrollPane = scrollPane;
        scrollPane.setContent(contentGroup);
        Platform.runLater(this::showTheWholePicture);
    }

    public Double getScale() {
        return scale;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // find max stages widths for every column and max height for every row
        // center every stage for max of these measurements
        // set button positions
        Map<Integer, Double> columnsWidths = new HashMap<>();
        Map<Integer, Double> rowsHeights = new HashMap<>();
        // Column width is the widest stage in that column: widths 120 and 90 in column 0 give 120.
        // Rows are treated the same way with heights.
        columns.forEach((path, index) -> {
            Double curWidth = columnsWidths.getOrDefault(index, 0d);
            columnsWidths.put(index, Math.max(curWidth, stages.get(path).getWidth()));
        });
        rows.forEach((path, index) -> {
            Double curHeight = rowsHeights.getOrDefault(index, 0d);
            rowsHeights.put(index, Math.max(curHeight, stages.get(path).getHeight()));
        });
        // reposition stages
        stages.forEach((path, stage) -> {
            // Example: columns 0 and 1 of widths 120 and 100, buttonWidth 140, zero left inset.
            // Column 1 starts at 120 + 140 = 260, and a stage 80 wide there gets layoutX 260 +
            // (100 - 80) / 2 = 270.
            stage.setLayoutX(getColumnStart(columnsWidths, columns.get(path)) + (columnsWidths.get(columns.get(path)) - stage.getWidth()) / 2);
            stage.setLayoutY(getRowStart(rowsHeights, rows.get(path)) + (rowsHeights.get(rows.get(path)) - stage.getHeight()) / 2);
        });
        // reposition buttons
        yesNoButtons.forEach((path, button) -> {
            ChartStage prev = button.getPrevStage();
            ChartStage next = button.getNextStage();
            updateButtonPosition(button, prev, next);

        });
    }

    /**
     * Frames a stage together with its parent and its Y and N children. The scale is reset to 1 so
     * the bounds read are unscaled. A missing neighbour passes MAX_VALUE or MIN_VALUE and so never
     * wins min or max.
     */
    private void centerStage(ChartStage stage) {
        if (stage == null || lastPositionedStage == stage) return;
        lastPositionedStage = stage;
        setScale(1.0);

        double minX = min(stage.getBoundsInParent().getMinX(),
                (getPrevStage(stage) != null) ? getPrevStage(stage).getBoundsInParent().getMinX() : Double.MAX_VALUE,
                (getNextNoStage(stage.getPath()) != null) ? getNextNoStage(stage.getPath()).getBoundsInParent().getMinX() : Double.MAX_VALUE,
                (getNextYesStage(stage.getPath()) != null) ? getNextYesStage(stage.getPath()).getBoundsInParent().getMinX() : Double.MAX_VALUE
        );
        double maxX = max(stage.getBoundsInParent().getMaxX(),
                (getPrevStage(stage) != null) ? getPrevStage(stage).getBoundsInParent().getMaxX() : Double.MIN_VALUE,
                (getNextNoStage(stage.getPath()) != null) ? getNextNoStage(stage.getPath()).getBoundsInParent().getMaxX() : Double.MIN_VALUE,
                (getNextYesStage(stage.getPath()) != null) ? getNextYesStage(stage.getPath()).getBoundsInParent().getMaxX() : Double.MIN_VALUE
        );
        double minY = min(stage.getBoundsInParent().getMinY(),
                (getPrevStage(stage) != null) ? getPrevStage(stage).getBoundsInParent().getMinY() : Double.MAX_VALUE,
                (getNextNoStage(stage.getPath()) != null) ? getNextNoStage(stage.getPath()).getBoundsInParent().getMinY() : Double.MAX_VALUE,
                (getNextYesStage(stage.getPath()) != null) ? getNextYesStage(stage.getPath()).getBoundsInParent().getMinY() : Double.MAX_VALUE
        );
        double maxY = max(stage.getBoundsInParent().getMaxY(),
                (getPrevStage(stage) != null) ? getPrevStage(stage).getBoundsInParent().getMaxY() : Double.MIN_VALUE,
                (getNextNoStage(stage.getPath()) != null) ? getNextNoStage(stage.getPath()).getBoundsInParent().getMaxY() : Double.MIN_VALUE,
                (getNextYesStage(stage.getPath()) != null) ? getNextYesStage(stage.getPath()).getBoundsInParent().getMaxY() : Double.MIN_VALUE
        );

        double viewportHeight = scrollPane.getViewportBounds().getHeight();
        double viewportWidth = scrollPane.getViewportBounds().getWidth();

        // The zoom fits the box in the viewport and is capped at 1. Example: a box 800x500 in a
        // 600x400 viewport gives min(400/500, 600/800, 1) = 0.75.
        double zoom = min(viewportHeight / (maxY - minY), viewportWidth / (maxX - minX), 1.0);
        double contentHeight = this.getHeight();
        double y = (maxY + minY) / 2;
        // Turns the box centre into a scroll value: the offset that puts zoom*y at mid-viewport,
        // divided by the scrollable height. Example: zoom 1, y 700, viewport 400, content 1400
        // gives (700 - 200) / 1000 = 0.5 of Vmax.
        double vvalue = scrollPane.getVmax() * ((zoom * y - 0.5 * viewportHeight) / (contentHeight - viewportHeight));

        double contentWidth = this.getWidth();
        double x = (maxX + minX) / 2;
        double hvalue = scrollPane.getHmax() * ((zoom * x - 0.5 * viewportWidth) / (contentWidth - viewportWidth));

        scrollPane.setVvalue(vvalue);
        scrollPane.setHvalue(hvalue);
        setScale(zoom);
    }

    /**
     * Starts from Double.MAX_VALUE, so it returns that value when given no arguments.
     */
    private double min(double... args) {
        double min = Double.MAX_VALUE;
        for (double arg : args) {
            if (arg < min) {
                min = arg;
            }
        }
        return min;
    }

    private double max(double... args) {
        double max = Double.MIN_VALUE;
        for (double arg : args) {
            if (arg > max) {
                max = arg;
            }
        }
        return max;
    }

    /**
     * Draws a button's line between the facing edges of two stages. Example: prev in row 0 and
     * next in row 1, same column: the line runs from prev's bottom to next's top at prev's centre
     * x.
     */
    private void updateButtonPosition(YesNoButton button, ChartStage prev, ChartStage next) {

        double startX = 0;
        double startY = 0;
        double endX = 0;
        double endY = 0;

        // prev and next must have been added by addStage; otherwise these Integers are null and
        // the comparisons below fail on unboxing.
        Integer prevColumn = columns.get(prev.getPath());
        Integer nextColumn = columns.get(next.getPath());
        Integer prevRow = rows.get(prev.getPath());
        Integer nextRow = rows.get(next.getPath());
        ChartStage usePrev = prev;
        ChartStage useNext = next;
        List<ChartStage> cellStages = cellsContents.get(new Position(prevRow, prevColumn));
        // if several stages share the prev/next cell, choose the current one
        if (cellStages != null && cellStages.size() > 1) {
            Optional<ChartStage> s = cellStages.stream().filter(ChartStage::isCurrent).findFirst();
            if (s.isPresent()) {
                usePrev = s.get();
            }
        }
        cellStages = cellsContents.get(new Position(nextRow, nextColumn));
        if (cellStages != null && cellStages.size() > 1) {
            Optional<ChartStage> s = cellStages.stream().filter(ChartStage::isCurrent).findFirst();
            if (s.isPresent()) {
                useNext = s.get();
            }
        }

        // In the same row, both ends sit at prev's mid-height, giving a horizontal line. The
        // column test below handles x the same way.
        if (prevRow < nextRow) {
            startY = usePrev.getLayoutY() + usePrev.getHeight();
            endY = useNext.getLayoutY();
        } else if (prevRow > nextRow) {
            startY = usePrev.getLayoutY();
            endY = useNext.getLayoutY() + useNext.getHeight();
        } else {
            startY = endY = usePrev.getLayoutY() + usePrev.getHeight() / 2;
        }
        if (prevColumn < nextColumn) {
            startX = usePrev.getLayoutX() + usePrev.getWidth();
            endX = useNext.getLayoutX();
        } else if (prevColumn > nextColumn) {
            startX = usePrev.getLayoutX();
            endX = useNext.getLayoutX() + useNext.getWidth();
        } else {
            startX = endX = usePrev.getLayoutX() + usePrev.getWidth() / 2;
        }
        button.setPosition(startX, startY, endX, endY);
    }

    /**
     * Sums width plus buttonWidth over the used columns left of this one, plus the left inset. An
     * index no stage uses adds nothing, so skipping a column number leaves no gap.
     */
    private double getColumnStart(Map<Integer, Double> cols, int column) {
        double res = 0;
        for (Integer col : cols.keySet()) {
            if (col < column) {
                res += cols.get(col) + buttonWidth;
            }
        }
        return res + getInsets().getLeft();
    }

    private double getRowStart(Map<Integer, Double> rows, int row) {
        double res = 0;
        for (Integer i : rows.keySet()) {
            if (i < row) {
                res += rows.get(i) + buttonHeight;

            }
        }
        return res + getInsets().getTop();
    }

    public void initialize(URL location, ResourceBundle rb) {

    }

    /**
     * Picks the subclass by comparing id strings with A to E; its constructor builds the grid.
     * fixedScale is set before the scroll pane, so the first scale applied is non-zero.
     */
    public static PlanPane buildPlanPane(AssessmentData assessmentData, JcaId id, ScrollPane scrollPane, double fixedScale) {
        PlanPane pane = null;
        String s = id.getId();
        if (s.equals(JcaId.A.getId())) {
            pane = new PlanPaneA(assessmentData);
        } else if (s.equals(JcaId.B.getId())) {
            pane = new PlanPaneB(assessmentData);
        } else if (s.equals(JcaId.C.getId())) {
            pane = new PlanPaneC(assessmentData);
        } else if (s.equals(JcaId.D.getId())) {
            pane = new PlanPaneD(assessmentData);
        } else if (s.equals(JcaId.E.getId())) {
            pane = new PlanPaneE(assessmentData);
        }
        pane.setFixedScale(fixedScale);
        pane.setScrollPane(scrollPane);
        return pane;
    }

    /**
     * Registers a new stage in every map and adds it as a child. A non-root stage also gets a
     * button linked from its parent's stage, so the parent must be added first.
     */
    protected void addStage(JcaId path, int row, int column) {
        ChartStage s = new ChartStage(assessmentData, path, this);
        // The default list is not stored by getOrDefault, so the put below is needed. Position's
        // value equality lets a fresh Position find the list.
        List<ChartStage> stageList = cellsContents.getOrDefault(new Position(row, column), new ArrayList<>());
        stageList.add(s);
        cellsContents.put(new Position(row, column), stageList);
        stages.put(path, s);
        columns.put(path, column);
        rows.put(path, row);
        totalColumns = Math.max(totalColumns, column + 1);
        totalRows = Math.max(totalRows, row + 1);
        ChartStage stage = getStage(path.getPath());
        if (path.isRoot()) {
            getChildren().add(stage);
        } else {
            YesNoButton button = new YesNoButton(path);
            yesNoButtons.put(path, button);
            // link the button to its previous and next stages
            JcaId prev = path.getPrev();
            ChartStage prevStage = getStage(prev.getPath());
            button.setPrevStage(prevStage);
            button.setNextStage(stage);
            getChildren().add(stage);
            getChildren().add(button);
            getChildren().add(button.getLine());
            // The line goes behind the stages and buttons.
            button.getLine().toBack();
        }
    }


    /**
     * A click on a stage selects it unless it hit a ToggleButton or a node directly inside one.
     * The selection is chosen on a later pulse. With no stage given and a path that is not a
     * question, the selection is cleared. With a given stage, this pane's stage with the same id
     * is selected if it exists. Otherwise the breach data's start stage is selected.
     */
    public void setBreachData(BreachData breachData, ChartStage selectedStage) {
        this.breachData = breachData;
        parseBreachData();
        stages.forEach((jcaId, stage) -> {
            stage.setBreachData(breachData);
            stage.setOnMouseClicked(event -> {
                if (!(event.getPickResult().getIntersectedNode().getParent() instanceof ToggleButton)
                        && !(event.getPickResult().getIntersectedNode() instanceof ToggleButton)) {
                    setSelectedStage(stage);
                }
            });
        });
        Platform.runLater(() -> {
            if (selectedStage == null && !breachData.getPath().isQuestion()) {
                setSelectedStage(null);
            } else if (selectedStage != null && getStage(selectedStage.getPath().getPath()) != null) {
                setSelectedStage(getStage(selectedStage.getPath().getPath()));
            } else {
                setSelectedStage(stages.get(breachData.getStart()));
            }
        });

    }

    /**
     * Fits the whole chart measured from the origin. Example: stages reaching 1500x600 in a
     * 1000x800 viewport give min(800/600, 1000/1500, 1) = 0.667.
     */
    protected void showTheWholePicture() {
        // Before the editor's first layout the viewport has no size, so the fit waits until it has.
        if (scrollPane.getViewportBounds().getWidth() == 0) {
            // The listener removes itself on its first call, so it runs once, and the retry
            // happens on a later pulse.
            scrollPane.viewportBoundsProperty().addListener(new InvalidationListener() {
                @Override
                public void invalidated(Observable viewport) {
                    scrollPane.viewportBoundsProperty().removeListener(this);
                    Platform.runLater(PlanPane.this::showTheWholePicture);
                }
            });
            return;
        }
        setScale(1);
        double[] maxX = new double[]{0};
        double[] maxY = new double[]{0};
        stages.forEach((path, stage) -> {
            maxX[0] = max(maxX[0], stage.getBoundsInParent().getMaxX());
            maxY[0] = max(maxY[0], stage.getBoundsInParent().getMaxY());
        });

        double viewportHeight = scrollPane.getViewportBounds().getHeight();
        double viewportWidth = scrollPane.getViewportBounds().getWidth();

        double zoom = min(viewportHeight / maxY[0], viewportWidth / maxX[0], 1.0);
        setScale(zoom);
    }

    public void updateBreachData(BreachData breachData) {
        this.breachData = breachData;
        parseBreachData();
    }

    public BreachData getBreachData() {
        return breachData;
    }

    /**
     * The selected stage must have an N child here, because a null nextStage is dereferenced.
     * addYesPath has the same rule for the Y child.
     */
    public void addNoPath(ChartStage selectedStage) {
        JcaId path = selectedStage.getPath();
        ChartStage nextStage = getNextNoStage(path);
        setNewPath(nextStage.getPath());
        setSelectedStage(nextStage);
    }

    public void addYesPath(ChartStage selectedStage) {
        JcaId path = selectedStage.getPath();
        ChartStage nextStage = getNextYesStage(path);
        setNewPath(nextStage.getPath());
        setSelectedStage(nextStage);
    }

    public void setStart(JcaId start) {
        setNewPath(start);
    }

    private void disableAll() {
        stages.forEach((id, stage) -> stage.setDisable(true));
        yesNoButtons.forEach((id, button) -> button.disable());
    }

    /**
     * Example: path "ANY" gives the prefixes "A", "AN" and "ANY". Each matching stage is enabled
     * and raised, and the buttons of "AN" and "ANY" are enabled; the root has no button. Raising
     * keeps active stages on top where stages overlap.
     */
    private void parseBreachData() {
        disableAll();
        String path = breachData.getPath().getPath();
        for (int i = 1; i <= path.length(); i++) {
            String curPath = path.substring(0, i);
            ChartStage stage = stages.get(JcaId.byPath(curPath));
            if (stage != null) {
                stage.setDisable(false);
                stage.toFront();
            }
            if (getButton(curPath) != null) {
                getButton(curPath).enable();
            }
        }
    }

    /**
     * Selecting the stage that is already selected does nothing. Otherwise the current flag moves
     * to the new stage and a fit is scheduled.
     */
    public void setSelectedStage(ChartStage selectedStage) {
        ChartStage oldStage = getSelectedStage();
        if (oldStage == selectedStage) {
            return;
        }
        if (oldStage != null) {
            oldStage.setCurrent(false);
        }
        this.selectedStage.set(null);
        this.selectedStage.set(selectedStage);
        ChartStage newStage = getSelectedStage();
        if (newStage != null) {
            newStage.setCurrent(true);
        }
        Platform.runLater(this::showTheWholePicture);
    }

    /**
     * Extends newPath along the recorded answers. Example: from "AN", if AN's next is "Y" and
     * ANY's next is empty, the path becomes "ANY". The stage selected is the one at newPath, not
     * the one at the end of the path.
     */
    private void setNewPath(JcaId newPath) {
        if (newPath != null) {
            ChartStage selectedStage = stages.get(newPath);
            JcaId curPath = new JcaId(newPath);
            while (!breachData.getOrCreate(curPath).getNext().isEmpty()) {
                curPath.setPath(curPath.getPath() + breachData.getOrCreate(curPath).getNext());
            }
            breachData.setPath(curPath);
            updateBreachData(breachData);
            setSelectedStage(selectedStage);
        }
    }

    /**
     * Matches by identity, not equals, and returns a JcaId looked up from the key's path.
     */
    private JcaId findPathByYesNoButton(YesNoButton button) {
        for (Map.Entry<JcaId, YesNoButton> entry : yesNoButtons.entrySet()) {
            if (entry.getValue() == button) {
                return JcaId.byPath(entry.getKey().getPath());
            }
        }
        return null;
    }

    private ChartStage getNextYesStage(JcaId path) {
        return stages.get(JcaId.byPath(path.getPath() + "Y"));
    }

    public ChartStage getPrevStage(ChartStage stage) {
        return stages.getOrDefault(stage.getPath().getPrev(), null);
    }

    /**
     * Appends the recorded answer for this stage; gives null when no stage has that id.
     */
    public ChartStage getNextStageInPath(ChartStage stage) {
        return stages.getOrDefault(JcaId.byPath(stage.getPath().getPath() + breachData.getAnswerTo(stage.getPath())), null);
    }

    private ChartStage getNextNoStage(JcaId path) {
        return stages.get(JcaId.byPath(path.getPath() + "N"));
    }

    /**
     * The Y button comes before the N button, missing ones are left out, and a leaf gives an empty
     * list.
     */
    public List<YesNoButton> getNextYesNoButtons(String path) {
        List<YesNoButton> res = new ArrayList<>();
        YesNoButton nextYesNo = yesNoButtons.get(JcaId.byPath(path + "Y"));
        if (nextYesNo != null) {
            res.add(nextYesNo);
        }
        nextYesNo = yesNoButtons.get(JcaId.byPath(path + "N"));
        if (nextYesNo != null) {
            res.add(nextYesNo);
        }
        return res;
    }

    protected abstract void createElements();

    public ChartStage getStage(String path) {
        return stages.get(JcaId.byPath(path));
    }

    protected YesNoButton getButton(String path) {
        return yesNoButtons.get(JcaId.byPath(path));
    }

    /**
     * Value key for cellsContents. equals and hashCode both use row and column; for example, (1,3)
     * hashes to 31 * 1 + 3 = 34.
     */
    private static class Position {
        int row;
        int column;

        public Position(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Position position = (Position) o;

            if (row != position.row) return false;
            return column == position.column;

        }

        @Override
        public int hashCode() {
            int result = row;
            result = 31 * result + column;
            return result;
        }
    }

    /**
     * Turning read-only on also clears the selection; turning it off leaves the selection as it
     * is.
     */
    public void setReadOnly(boolean readOnly) {
        stages.values().forEach(stage -> stage.setReadOnly(readOnly));
        if(readOnly)setSelectedStage(null);
    }

}
