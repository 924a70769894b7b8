/*
 * Runs an incremental record search driven by a text field and shows the hits in a grid;
 * subclasses supply the columns, the Searcher, the phrase to prefill and an extra search hook.
 * Text events from SearchTextField start or clear the searcher; the searcher's SearchResult events
 * size the grid, select the first hit and update the status label. A grid selection fetches the
 * record from the searcher by row and dispatches Selection, and unless noSelection is set it also
 * passes the record to the store's select. An InputEvent on the grid dispatches Finished.
 * SearchActivator and SelectionDialog listen for these two events to pop the panel up or to close
 * a dialog with the chosen record.
 */
package com.cm55.gs.swt.search;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.GridEvents.InputEvent;
import com.cm55.grid.ItemList;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.gs.bl.search.Searcher;
import com.cm55.gs.bl.search.Searcher.SearchEvent;
import com.cm55.gs.bl.search.Searcher.SearchResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Store;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 検索パネル。
 */
public abstract class SearchPanel<T extends Record> extends BasePanel {

  private static final Logger LOG = LoggerFactory.getLogger(SearchPanel.class);
  
	@Bound public SearchTextField searchText;
	@Bound public Label statusLabel;
	@Bound public Grid resultGrid;
	
	/**
	 * Created by the subclass in initialize; grid rows are indices into its results.
	 */
	protected Searcher<T> searcher;
	private Class<T> recordClass;
	/**
	 * Looked up from the session in initialize, so it is null before then.
	 */
	private Store<T> dao;

	public SearchPanel(Class<T> recordClass) {
	  this(recordClass, false);
	}
	
	public void setFocus () {
	  searchText.setFocus();
	}
	
	/**
	 * With noSelection set, selections are still dispatched as Selection events, but the store's
	 * select is not called.
	 */
	public SearchPanel(Class<T> recordClass, boolean noSelection) {
		this.recordClass = recordClass;
		this.noSelection = noSelection;
		panelItem = new FormItem(this, new ColumnLayout(
				new ItemList(
						new FieldItem("searchText", SearchTextField.class),
						new SpacerItem("statusLabel", "")
				),
				new FieldItem("resultGrid", Grid.class),
				null
		));
	}
  @Override
	protected void initialize() {
		// The store and the searcher must exist before any listener below can fire, because the
		// handlers use both.
		dao = session.getStore(recordClass);

		searcher = createSearcher();
		searcher.addListener(Searcher.SearchEvent.class, this, "searcherEvent");

		// 検索テキスト欄からのイベント
		searchText.addListener(SearchTextField.SearchEvent.class, this, "textChanged");
		searchText.setFocus();

		resultGrid.setRowSelect(true);
		resultGrid.setColumns(getColumns().toArray (new Column[0]));
		resultGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
		// Alt+S で検索テキスト欄へ移動
		resultGrid.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Alt+S, checked as the 's' character with the ALT bit set in stateMask.
				if (e.character == 's' && (e.stateMask & SWT.ALT) != 0) {
					searchText.setFocus();
				}
			}
		});
		String lastPhrase = getLastPhrase();
		// A null phrase leaves the field as it is; otherwise the phrase is set and fully selected.
		if (lastPhrase != null) searchText.setDefault(lastPhrase);
		resultGrid.addListener(InputEvent.class, new Object() {
		  @EventHandler
		  public void processEvent(InputEvent e) {
		    if (LOG.isTraceEnabled()) LOG.trace ("InputEvent");
		    // Finished is the signal SelectionDialog uses to close with the current selection.
		    dispatch(new Finished());
		  }
		});
	}
	
	
	protected abstract List<Column> getColumns();
	protected abstract Searcher<T> createSearcher();
	protected abstract String getLastPhrase();
	
	/**
	 * テキストが変更された。
	 * @param e
	 */
	@EventHandler
	public void textChanged(SearchTextField.SearchEvent e) {
		// Changed text runs both the searcher and the subclass hook; any other SearchEvent, such
		// as TextClearedEvent, only clears the searcher.
		if (e instanceof SearchTextField.TextChangedEvent) {
			SearchTextField.TextChangedEvent se = (SearchTextField.TextChangedEvent) e;
			searcher.search(null,  se.text);
			search(se.text);
			return;
		}
		searcher.clear();
	}

	protected abstract void search(String value);
	
	/**
	 * 要素が変更された。
	 * @param e
	 */
	@EventHandler
	public void searcherEvent(SearchEvent e) {
		// Results that arrive after the window's shell is disposed are dropped, so the widgets are
		// never touched.
		if (getShell().isDisposed()) return;
		if (LOG.isTraceEnabled()) LOG.trace("searcherEvent " + e);
		if (e instanceof SearchResult) {
			SearchResult re = (SearchResult) e;
			final int count = re.count;
			resultGrid.setRowCount(count);
		
			// With hits, the first row is selected; with none, Selection(null) tells listeners
			// that there is no record, and the label shows the not-found text only when the result
			// marks it so.
			if (count > 0) {
				resultGrid.setSelection(0, 0);
				statusLabel.setText(count + " 件見つかりました");
			} else {
				dispatch(new Selection(null));
				statusLabel.setText(re.notFound? "見つかりません":"");
			}
			return;
		}
	}
	
	private boolean noSelection;
	
	@EventHandler
	public void gridSelection(GridSelectionEvent e) {
		int row = resultGrid.getSelectedRow();
		if (row < 0) return;		
		// The Selection is dispatched even when the record is null, but only a non-null record
		// reaches the store.
		T selection = searcher.getRecord(row);
		dispatch(new Selection(selection));
		if (LOG.isTraceEnabled()) LOG.trace("gridSelection " + dao + ", " + selection);
		if (selection != null && !noSelection)  {
			dao.select(this, selection);
		}
	}
	
  public class Selection {
    public final T selection;
    
    /**
     * Private, so only the panel creates Selection events; the selection may be null.
     */
    private Selection(T selection) {
      this.selection = selection;
    }
  }
  
  public class Finished {
  }
	
  /**
   * SearchPanelアクティベータ
   */
  public static class SearchActivator<T extends Record> extends PopupPanel<SearchPanel<T>> {
    /**
     * Every Selection from the panel, including a null one, calls activate on the popup.
     */
    public SearchActivator(Control parentControl, String title, SearchPanel<T> panel) {
      super(parentControl, title, panel);
      panel.addListener(SearchPanel.Selection.class, this, "selection");
    }
   
    @EventHandler
    protected void selection(SearchPanel<T>.Selection e) {
      activate();
    }
  }
  
  /**
   * SearchPanel選択ダイアログ。
   * 選択はSelection、終了はFinishedにより判別する。
   */
  public static class SelectionDialog<T extends Record> extends AbstractOutputDialog<SearchPanel<T>, T> {
    
    /**
     * The last record reported by Selection; null while nothing valid is selected.
     */
    private T selected;
    
    public SelectionDialog(Control control, String title, SearchPanel<T> panel) {
      super(control, title, panel);
      // OK stays disabled until a non-null record has been selected.
      okButton.setEnabled(false);      
      panel.addListener(SearchPanel.Selection.class, this, "selection");
      panel.addListener(SearchPanel.Finished.class,  this, "finished");
    }
    
    @EventHandler
    public void selection(SearchPanel<T>.Selection e) {
      selected = e.selection;
      okButton.setEnabled(e.selection != null);
    }
       
    @EventHandler
    public void finished(SearchPanel<T>.Finished e) {
      if (LOG.isTraceEnabled()) LOG.trace("finished");
      // A Finished event with no selection is ignored, so the dialog stays open.
      if (selected != null) {
        finish(selected);
      }      
    }

    @Override
    protected T getOutput() {
      return selected;
    }
    
  }
}
