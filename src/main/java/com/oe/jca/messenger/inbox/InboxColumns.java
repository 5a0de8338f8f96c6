/*
 * Sets up the six inbox table columns the controller supplies. Each one gets a value factory, a
 * cell factory that draws from the row's Message, a clickable InboxTableHeader graphic and sorting
 * turned off, and all but the title column bind their width to a static width property on
 * MessengerController. Each cell factory adds a TableClickHandler filter to its cells, so clicks
 * go to the InboxMessageModel with a column tag and the row index. prepareColumns needs the
 * model's controller and service to be ready, and the date header is picked from the folder that
 * is current when it runs.
 */
package com.oe.jca.messenger.inbox;

import com.oe.jca.messenger.InboxEnums.InboxColumn;
import com.oe.jca.messenger.InboxMessageModel;
import com.oe.jca.messenger.Message;
import com.oe.jca.messenger.MessengerController;
import com.oe.jca.messenger.MessengerUtils.TimeAgo;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class InboxColumns {
	/**
	 * Keyed by column enum; getColumns hands back this same map, so callers that change it change
	 * this instance's state.
	 */
	private Map<InboxColumn, TableColumn<Message, ?>> columns = new HashMap<InboxColumn, TableColumn<Message, ?>>();

	public Map<InboxColumn, TableColumn<Message, ?>> getColumns() {
		return this.columns;
	}

	/**
	 * Add cell factories to columns, based on table column enumeration
	 */
	public void prepareColumns(InboxMessageModel inboxMessageModel) {

		// selected column
		TableColumn<Message, Boolean> selectedCol = inboxMessageModel.getController().getIsSelectedColumn();
		// The width follows a static property on MessengerController, so every table built here
		// tracks the same shared width when it changes.
		selectedCol.prefWidthProperty().bind(MessengerController.checkboxColumnWidthProperty());
		// PropertyValueFactory looks up "selectedMessage" by name at runtime, so a misspelt name
		// shows up only as null values, not as a compile error.
		selectedCol.setCellValueFactory(new PropertyValueFactory<>("selectedMessage"));
		selectedCol.setCellFactory(createSelectionCellFactory(inboxMessageModel));
		selectedCol.setGraphic(new InboxTableHeader(InboxColumn.IS_SELECTED, inboxMessageModel));
		selectedCol.setSortable(false);

		// unread column
		TableColumn<Message, Boolean> unreadCol = inboxMessageModel.getController().getUnreadColumn();
		unreadCol.prefWidthProperty().bind(MessengerController.newMessageColumnWidthProperty());
		unreadCol.setCellValueFactory(new PropertyValueFactory<>("unreadMessage"));
		// A bare TableCell never sets text or graphic from its item, so this column draws nothing
		// from the unread flag; unread state shows through the bold styling in other columns.
		unreadCol.setCellFactory(col -> new TableCell<>());
		unreadCol.setGraphic(new InboxTableHeader(InboxColumn.IS_UNREAD, inboxMessageModel));
		unreadCol.setSortable(false);

		// stars column
		TableColumn<Message, Integer> starredCol = inboxMessageModel.getController().getStarredColumn();
		starredCol.prefWidthProperty().bind(MessengerController.starredMessagesColumnWidthProperty());
		starredCol.setCellValueFactory(new PropertyValueFactory<>("starCount"));
		starredCol.setCellFactory(createStarredMessageFactory(inboxMessageModel));

		starredCol.setGraphic(new InboxTableHeader(InboxColumn.STAR_COUNT, inboxMessageModel));
		starredCol.setSortable(false);

		// title column
		TableColumn<Message, Message> titleCol = inboxMessageModel.getController().getTitleColumn();
		// The cell value is the whole Message wrapped in a new property, so the cell can bind to
		// several of its properties; later changes reach the cell through those bindings, not
		// through this wrapper.
		titleCol.setCellValueFactory(param -> {
			return new SimpleObjectProperty<>(param.getValue());
		});
		titleCol.setCellFactory(createTitleColumn(inboxMessageModel));
		titleCol.setGraphic(new InboxTableHeader(InboxColumn.TITLE_AND_BODY, inboxMessageModel));
		titleCol.setSortable(false);

		// sender column
		TableColumn<Message, String> senderCol = inboxMessageModel.getController().getSenderColumn();
		senderCol.prefWidthProperty().bind(MessengerController.senderColumnWidthProperty());
		senderCol.setCellValueFactory(new PropertyValueFactory<>("displayedSender"));
		senderCol.setCellFactory(createSenderColumn(inboxMessageModel));
		senderCol.setGraphic(new InboxTableHeader(InboxColumn.SENDER, inboxMessageModel));
		senderCol.setSortable(false);

		// date
		TableColumn<Message, Message> dateCol = inboxMessageModel.getController().getDateColumn();
		dateCol.setCellValueFactory(param -> {
			return new SimpleObjectProperty<>(param.getValue());
		});
		dateCol.prefWidthProperty().bind(MessengerController.dateColumnWidthProperty());
		dateCol.setCellFactory(createDateFactory(inboxMessageModel));

		// The date header is chosen once here: drafts show DATE_UPDATED and all other folders
		// DATE_SENT, so after a folder change the header updates only if this method runs again.
		boolean isInDraftFolder = inboxMessageModel.getService().getMessengerService().isDraftFolder();
		InboxColumn column = isInDraftFolder ? InboxColumn.DATE_UPDATED : InboxColumn.DATE_SENT;
		dateCol.setGraphic(new InboxTableHeader(column, inboxMessageModel));
		dateCol.setSortable(false);
	}

	private Callback<TableColumn<Message, Boolean>, TableCell<Message, Boolean>> createSelectionCellFactory(
			InboxMessageModel inboxMessageModel) {

		return new Callback<TableColumn<Message, Boolean>, TableCell<Message, Boolean>>() {
			@Override
			public TableCell<Message, Boolean> call(TableColumn<Message, Boolean> p) {

				final CheckBoxTableCell<Message, Boolean> cell = new CheckBoxTableCell<Message, Boolean>() {
					{
						// Runs once per cell, since cells are reused across rows.
						setAlignment(Pos.CENTER);
					}

					@Override
					public void updateItem(Boolean item, boolean empty) {
						// set gui properties based on data
						if (!empty && null != getTableRow() && getTableRow().getItem() != null) {
							// For a filled row, the checkbox value drives the table selection:
							// true selects this row index and false clears it, so the TableView
							// selection follows each message's selectedMessage flag whenever the
							// cell updates.
							TableRow<Message> row = getTableRow();
							if (row != null) {
								int rowNo = row.getIndex();
								TableView.TableViewSelectionModel<Message> sm = this.getTableView().getSelectionModel();
								Message m = row.getItem();
								setDisable(false);
								if (item == true) {
									sm.select(rowNo);
								} else {
									sm.clearSelection(rowNo);
								}

							}
						} else {
							setText(null);
							setGraphic(null);
						}
						// Called last so that CheckBoxTableCell installs and binds its checkbox
						// for filled rows after the selection sync above.
						super.updateItem(item, empty);
					}
				};
				// An event filter runs in the capturing phase, before the checkbox's own handlers,
				// so the model hears about the click even if the checkbox later consumes it.
				cell.addEventFilter(MouseEvent.MOUSE_CLICKED,
						new TableClickHandler(inboxMessageModel, InboxColumn.IS_SELECTED));
				return cell;

			}
		};
	}

	private Callback<TableColumn<Message, Integer>, TableCell<Message, Integer>> createStarredMessageFactory(
			InboxMessageModel inboxMessageModel) {
		return new Callback<TableColumn<Message, Integer>, TableCell<Message, Integer>>() {

			public ObservableValue<Integer> call(TableColumn.CellDataFeatures<Message, Integer> item) {
				return new ReadOnlyObjectWrapper<>(item.getValue().getStarCount());
			}

			@Override
			public TableCell call(TableColumn p) {
				final TableCell<Message, Integer> cell = new TableCell<Message, Integer>() {
					private final VBox vbox;
					private ImageView imageview;
					private ObjectProperty<Image> imageProperty = new SimpleObjectProperty<>();

					{
						// One VBox and one ImageView per cell, made once and reused for every row
						// the cell shows; only the image changes in updateItem.
						vbox = new VBox();
						vbox.setAlignment(Pos.CENTER);
						imageview = new ImageView();
						imageview.setFitHeight(20);
						imageview.setFitWidth(20);
						imageview.setVisible(true);
						imageview.setCache(true);

						vbox.getChildren().addAll(imageview);
						setGraphic(vbox);
					}

					@Override
					protected void updateItem(Integer item, boolean empty) {
						super.updateItem(item, empty);
						// set gui properties based on data
						if (!empty && null != getTableRow() && getTableRow().getItem() != null) {

							Message m = getTableRow().getItem();
							// The icon comes from indexing an icon array with the star count, so
							// the count must lie inside the array's bounds. For example, count 2
							// picks STAR_VALUES_ICONS[2], or DELETED_STAR_VALUES_ICONS[2] if the
							// message is archived.
							imageProperty.set(m.isArchivedMessage() ? Message.DELETED_STAR_VALUES_ICONS[m.getStarCount()]
									: Message.STAR_VALUES_ICONS[m.getStarCount()]);
							imageview.setImage(imageProperty.get());

							// Set again because the empty branch removes the graphic when this
							// cell last showed an empty row.
							setGraphic(vbox);
						} else {
							setText(null);
							setGraphic(null);
						}
					}
				};

				cell.addEventFilter(MouseEvent.MOUSE_CLICKED,
						new TableClickHandler(inboxMessageModel, InboxColumn.STAR_COUNT));
				return cell;
			}
		};
	}

	private Callback<TableColumn<Message, String>, TableCell<Message, String>> createSenderColumn(
			InboxMessageModel inboxMessageModel) {
		return new Callback<TableColumn<Message, String>, TableCell<Message, String>>() {

			@Override
			public TableCell<Message, String> call(TableColumn<Message, String> p) {

				final TableCell<Message, String> cell = new TableCell<Message, String>() {

					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						// set gui properties based on data
						if (!empty && null != getTableRow() && getTableRow().getItem() != null) {

							Message m = getTableRow().getItem();

							if (null != m) {
								int plies = m.getPlyCount();
								System.out.println("plies are: " + plies);

								// The reply count shows only above one: with 3 plies and sender
								// "X" the text is "X  (3)", and with 0 or 1 it is just "X".
								String count = plies > 1 ? "  (" + plies + ")" : "";
								String text = m.getDisplayedSender() + count;
								setText(text);

								// Both classes are removed before one is added, so a reused cell
								// doesn't keep the last row's weight; the empty branch clears only
								// the text and leaves the class.
								getStyleClass().removeAll("messenger-inbox-table-bold", "messenger-inbox-table-plain");
								if (m.isUnreadMessage()) {
									getStyleClass().add("messenger-inbox-table-bold");
								} else {
									getStyleClass().add("messenger-inbox-table-plain");
								}
							}

						} else {
							setText(null);
						}
					}

				};
				cell.addEventFilter(MouseEvent.MOUSE_CLICKED, new TableClickHandler(inboxMessageModel,
						InboxColumn.SENDER));
				return cell;

			}
		};
	}

	private Callback<TableColumn<Message, Message>, TableCell<Message, Message>> createTitleColumn(
			InboxMessageModel inboxMessageModel) {
		return new Callback<TableColumn<Message, Message>, TableCell<Message, Message>>() {
			@Override
			public TableCell<Message, Message> call(TableColumn<Message, Message> p) {

				final TableCell<Message, Message> cell = new TableCell<Message, Message>() {

					final Label title = new Label();
					final Label body = new Label();
					final MessagePane messagePane = new MessagePane(title, body);
					{
						// GRAPHIC_ONLY makes the MessagePane the only thing drawn, with no cell
						// text.
						setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
					}

					@Override
					protected void updateItem(Message item, boolean empty) {
						super.updateItem(item, empty);

						// The labels are unbound first so that a reused or emptied cell stops
						// following the message it showed before.
						title.textProperty().unbind();
						body.textProperty().unbind();

						// set gui properties based on data
						if (!empty && item != null) {

							// The content comes from the row's item, not the cell value, though
							// both normally hold the same Message.
							Message m = getTableRow().getItem();
							if (m == null) {
								setGraphic(null);
							} else {

								messagePane.styleUnread(m.isUnreadMessage());
								// The bindings keep the title and body live as the message's
								// displayed text changes, with no further updateItem call needed.
								title.textProperty().bind(m.displayedMessageTitleProperty());
								body.textProperty().bind(m.displayedMessageBodyProperty());
								setGraphic(messagePane);
							}

						} else {
							setGraphic(null);
						}
					}

				};
				cell.addEventFilter(MouseEvent.MOUSE_CLICKED, new TableClickHandler(inboxMessageModel,
						InboxColumn.TITLE_AND_BODY));
				return cell;

			}
		};
	}

	private Callback<TableColumn<Message, Message>, TableCell<Message, Message>> createDateFactory(
			InboxMessageModel inboxMessageModel) {
		return new Callback<TableColumn<Message, Message>, TableCell<Message, Message>>() {
			@Override
			public TableCell<Message, Message> call(TableColumn<Message, Message> p) {

				final TableCell<Message, Message> cell = new TableCell<Message, Message>() {

					final Label title = new Label();
					final Label body = new Label();
					final MessagePane messagePane = new MessagePane(title, body);
					{
						// TEXT_ONLY shows only the cell's text, the formatted date set below.
						setContentDisplay(ContentDisplay.TEXT_ONLY);
					}

					@Override
					protected void updateItem(Message item, boolean empty) {
						super.updateItem(item, empty);
						// set gui properties based on data
						if (!empty && null != getTableRow() && getTableRow().getItem() != null) {

							Message m = getTableRow().getItem();

							if (null != m) {
								// The column value is ignored; each update formats the row
								// message's displayed date through TimeAgo.getSentDate.
								setText(TimeAgo.getSentDate(m.getDisplayedDate(), true));

								getStyleClass().removeAll("messenger-inbox-table-bold", "messenger-inbox-table-plain");
								if (m.isUnreadMessage()) {
									getStyleClass().add("messenger-inbox-table-bold");
								} else {
									getStyleClass().add("messenger-inbox-table-plain");
								}
							}

						} else {
							setText(null);
						}
					}

				};
				// Clicks on a date cell are reported under TITLE_AND_BODY, so the model treats
				// them the same as clicks on the title column.
				cell.addEventFilter(MouseEvent.MOUSE_CLICKED, new TableClickHandler(inboxMessageModel,
						InboxColumn.TITLE_AND_BODY));
				return cell;
			}
		};
	}

}
