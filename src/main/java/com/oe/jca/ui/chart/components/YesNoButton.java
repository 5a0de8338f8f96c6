/*
 * Draws a round yes or no label that sits at the midpoint of a line between two chart stages. When
 * clicked, it asks the previous stage's plan pane to add the matching path. The constructor
 * decides the branch from the path and builds the circle and text. After that, setPrevStage,
 * setClickable and setPosition connect it to the chart, and enable or disable switch its look. The
 * line is not a child of this pane, so it shows only where a caller adds the node returned by
 * getLine.
 */
package com.oe.jca.ui.chart.components;

import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.JcaId;

import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class YesNoButton extends StackPane
{
	private final JcaId path;
	private final boolean   yes;
	
	private ChartStage prevStage;
	private ChartStage nextStage;
	
	private final Line line = new Line();
	
	private StackPane button;
	private Circle circle;
	private Text text;
	
	private final RadialGradient fillEnabled = new RadialGradient(0, 0, 0.5, 0, 1, true, CycleMethod.NO_CYCLE, new Stop(0.0, Color.valueOf("#D7EEBF")), new Stop(1.0, Color.valueOf("#66AC45")));
	/**
	 * The last stop is at 0.5, so the outer half of the disabled circle is a flat grey, unlike the
	 * full-radius green gradient.
	 */
	private final RadialGradient fillDisabled = new RadialGradient(0, 0, 0.5, 0, 1, true, CycleMethod.NO_CYCLE, new Stop(0.0, Color.valueOf("#C2C2C2").deriveColor(0, 0.1, 1.5, 1.0)), new Stop(0.5, Color.valueOf("#8F8F8F").deriveColor(0, 0.1, 1.5, 1.0)));
	
	private final Font enabledFont  = Font.font("Roboto Bold", FontWeight.BOLD, 26);
	private final Font disabledFont = Font.font("Roboto Bold", FontWeight.BOLD, 20);
	
	/**
	 * Starts false, so clicks do nothing until setClickable(true). Being package-private, code in
	 * this package can change it without the cursor update that setClickable makes.
	 */
	boolean clickable = false;
	
	public YesNoButton(JcaId path)
	{
		this.path = path;
		
		this.getStyleClass().add("yesno-button");
		// Only a path ending in an uppercase "Y" is the yes branch; any other ending, a lowercase
		// y included, counts as no.
		this.yes = path.getPath().endsWith("Y");
		
		line.setStrokeWidth(2);
		
		draw();
		
		this.setOnMouseClicked(event -> {
			// Both a clickable state and a previous stage are required; a click before
			// setPrevStage is silently ignored.
			if(clickable && this.getPrevStage()!=null)
			{
				if(yes)
				{
					this.getPrevStage().getPlanPane().addYesPath(this.getPrevStage());
				}
				else
				{
					this.getPrevStage().getPlanPane().addNoPath(this.getPrevStage());
				}
			}
		});
	}
	
	private void draw()
	{
		// Clearing first keeps a repeated call from stacking a second button, and it replaces the
		// circle and text that enable and disable restyle.
		this.getChildren().clear();
		
		button = new StackPane();
		button.setAlignment(Pos.CENTER);
		circle = new Circle(26, fillEnabled);
		
		text = new Text(JcaRes.get("editor.node." + (yes ? "yes" : "no")));
		text.setFill(Color.WHITE);
		text.setFont(enabledFont);
		text.setTextOrigin(VPos.BOTTOM);
		
		button.getChildren().addAll(circle, text);
		this.getChildren().add(button);
		this.setAlignment(Pos.CENTER);
	}
	
	public JcaId getPath()
	{
		return path;
	}
	
	public void setPrevStage(ChartStage prevStage)
	{
		this.prevStage = prevStage;
	}
	
	public ChartStage getPrevStage()
	{
		return prevStage;
	}
	
	public void setNextStage(ChartStage stage)
	{
		this.nextStage = stage;
	}
	
	public ChartStage getNextStage()
	{
		return nextStage;
	}
	
	public Line getLine()
	{
		return line;
	}
	
	
	public void setClickable(boolean clickable)
	{
		this.clickable = clickable;
		// The hand cursor signals whether a click will act.
		this.setCursor(clickable ? Cursor.HAND : Cursor.DEFAULT);
	}
	
	public void setPosition(double startX, double startY, double endX, double endY)
	{
		
		line.setStartX(startX);
		line.setStartY(startY);
		line.setEndX(endX);
		line.setEndY(endY);
		// Centres this pane on the line's midpoint: a line from (0,0) to (200,100) with a pane 52
		// wide and 52 high gives layout (74,24). Before the first layout pass, width and height
		// are zero, so the top-left corner lands on the midpoint instead.
		setLayoutX((startX + endX) / 2 - this.getWidth() / 2);
		setLayoutY((startY + endY) / 2 - this.getHeight() / 2);
		
	}
	
	public void enable()
	{
		// Only the look changes here; whether clicks act is still governed by clickable.
		line.setStrokeWidth(4);
		line.setStroke(Color.valueOf("#66AC45"));
		
		circle.setFill(fillEnabled);
		text.setFont(enabledFont);
		
	}
	
	public void disable()
	{
		line.setStrokeWidth(1);
		line.setStroke(Color.GREY);
		circle.setFill(fillDisabled);
		text.setFont(disabledFont);
	}
}
