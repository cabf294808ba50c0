/*
 * Builds a table of stat cells from layouts and fills single cells later by row and column.
 * initialize must run once before setCellText, because it inflates the table that setCellText
 * indexes into.
 */
package com.obrenix.epicmix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrenix.epicmix.R;

/**
 * A grid of stat cells, each a number above its label. Row 0, column 0 is the top-left cell.
 */
public class StatsGrid extends FrameLayout {
	private TableLayout mTable;

	public StatsGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builds the empty rows x columns cells, so the grid has its full height before any data.
	 */
	public void initialize(Context ctx, int rows, int columns) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		inflater.inflate(R.layout.stats_grid, this);
		mTable = (TableLayout) findViewById(R.id.stats_table);

		for (int r = 0; r < rows; r++) {
			// Each row is inflated without being attached and is added only once its cells are in,
			// so the table always receives complete rows.
			TableRow row = (TableRow) inflater.inflate(R.layout.stats_grid_tablerow, mTable, false);
			for (int c = 0; c < columns; c++) {
				row.addView(inflater.inflate(R.layout.stats_grid_cell, row, false));
			}
			mTable.addView(row);
		}
	}

	public void setCellText(int row, int column, int labelResId, long value) {
		// Row and column are zero-based child indexes. The value is shown through
		// FormattedNumberTextView.setNumberText and the label comes from a string resource.
		View cell = ((TableRow) mTable.getChildAt(row)).getChildAt(column);
		((FormattedNumberTextView) cell.findViewById(R.id.stats_value)).setNumberText(value);
		((TextView) cell.findViewById(R.id.stats_label)).setText(labelResId);
	}
}
