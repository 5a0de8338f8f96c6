/*
 * Keeps a TableView's column order, visibility and width in a JSON property and restores them the
 * next time the same key is wrapped. wrap builds an instance that either snapshots the current
 * columns or reads the saved array and rearranges the table, then listens to the column list. Each
 * TableColumnConfig mirrors one column through bindings and saves the whole list whenever that
 * column's width or visibility changes. The instance stays reachable through the listeners it
 * registers on the table and its columns.
 */
package com.oe.common.util;

import com.oe.common.services.IPropertyService;

import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableConfigurationSaver {

    private final IPropertyService properties = ServiceUtil.get(IPropertyService.class);
    private TableView                  tableView;
    private String                     propertiesKey;
    private ObservableList<TableColumnConfig> configs    = new SimpleListProperty<>(FXCollections.observableArrayList());

    public static void wrap(TableView tableView, String propertiesKey) {
        new TableConfigurationSaver(tableView, propertiesKey);
    }

    private TableConfigurationSaver(TableView tableView, String propertiesKey) {
        this.tableView = tableView;
        this.propertiesKey = propertiesKey;
        // With no saved value, the table's current layout becomes the starting configuration, and
        // nothing is written yet.
        String json = properties.get(propertiesKey);
        if (json == null) {
            loadConfiguration(tableView);
        } else {
            loadConfiguration(json);
            restoreTable();
        }
        // This listener is added after restoreTable, so the removals and additions made while
        // restoring trigger no save.
        tableView.getColumns()
                .addListener((ListChangeListener) c -> {
                    // The column collection changed: reload and save the configuration.
                    loadConfiguration(tableView);
                    saveConfiguration();
                });
    }

    /**
     * Writes every config as an object with keys n, v and w into one JSON array under
     * propertiesKey, then persists the property store immediately.
     */
    private void saveConfiguration() {
        JSONArray c = new JSONArray();
        configs.forEach(con -> c.put(con.getConfigJson()));
        properties.put(propertiesKey, c.toString());
        properties.save();
    }

    /**
     * Matches saved entries to columns by header text, the first match winning, and drops entries
     * with no column. The matched columns are then removed and appended in saved order, so columns
     * absent from the save stay ahead of them: columns A, B, C, D with saved C, A, X end as B, D,
     * C, A. The loop runs over a copy because unmatched entries are removed from configs inside
     * it.
     */
    private void restoreTable() {
        ObservableList<TableColumnConfig> list = FXCollections.observableArrayList(configs);
        list.forEach(config -> {
            Optional<TableColumn> first = tableView.getColumns()
                    .stream()
                    .filter(c -> ((TableColumn) c).getText()
                            .equals(config.getName()))
                    .findFirst();
            if (first
                    .isPresent()) {
                config.setupColumn(first.get());
            } else {
                configs.remove(config);
            }
        });

        configs
                .forEach(c -> tableView.getColumns()
                        .remove(c.getColumn()));
        configs
                .forEach(c -> tableView.getColumns()
                        .add(c.getColumn()));
    }

    private void loadConfiguration(String json) {
        JSONArray c = new JSONArray(json);
        // Appends without clearing; its only caller is the constructor, while configs is still
        // empty.
        c.forEach(o -> configs.add(new TableColumnConfig((JSONObject) o)));
    }

    private void loadConfiguration(TableView tableView) {
        configs.clear();
        tableView
                .getColumns()
                .forEach(col -> configs.add(new TableColumnConfig((TableColumn) col)));
    }

    /**
     * One column's saved state. Once bound, its visible and width values follow the column, never
     * the other way round.
     */
    private class TableColumnConfig {
        private final String    name;
        private BooleanProperty visible = new SimpleBooleanProperty();
        private DoubleProperty     width   = new SimpleDoubleProperty();
        private TableColumn        column;

        /**
         * getInt drops any fraction of the saved width, so 120.5 is restored as 120.
         */
        TableColumnConfig(JSONObject obj) {
            name = obj.getString("n");
            visible.set(obj.getBoolean("v"));
            width.set(obj.getInt("w"));
        }

        TableColumnConfig(TableColumn col) {
            name = col.getText();
            bindToColumn(col, true);
        }

        /**
         * The saved values are applied before binding, because bind immediately overwrites the
         * config's values with the column's.
         */
        void setupColumn(TableColumn col) {
            col.setVisible(getVisible());
            col.setPrefWidth(getWidth());
            bindToColumn(col, true);
        }

        /**
         * With autoSave, any change to either property, such as each step of a column drag, writes
         * and saves the whole configuration.
         */
        private void bindToColumn(TableColumn col, boolean autoSave) {
            visible.bind(col.visibleProperty());
            width.bind(col.widthProperty());
            column = col;
            if (autoSave) {
                visibleProperty().addListener((observable, oldValue, newValue) -> saveConfiguration());
                widthProperty().addListener((observable, oldValue, newValue) -> saveConfiguration());
            }
        }

        boolean getVisible() {
            return visible.get();
        }

        BooleanProperty visibleProperty() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible.set(visible);
        }

        double getWidth() {
            return width.get();
        }

        DoubleProperty widthProperty() {
            return width;
        }

        public void setWidth(double width) {
            this.width.set(width);
        }

        public String getName() {
            return name;
        }

        TableColumn getColumn() {
            return column;
        }

        /**
         * The one-letter keys match those the JSONObject constructor reads back; the width is
         * written as a double.
         */
        JSONObject getConfigJson() {
            JSONObject obj = new JSONObject();
            obj.put("n", name);
            obj.put("v", visible.get());
            obj.put("w", width.get());
            return obj;
        }
    }
}
