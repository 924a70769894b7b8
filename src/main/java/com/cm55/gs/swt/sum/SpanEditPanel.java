/*
 * Edits a CountingSpan (title, range kind and span text) in a form and shows a live interpretation
 * of the span string. The nested dialog feeds the input span into the panel and takes the edited
 * span back out. Edits go to a clone, so the caller's object is not touched. Radio and text
 * changes update the clone and refresh the interpretation label immediately. The title is copied
 * and the span validated only when the result is requested.
 */
package com.cm55.gs.swt.sum;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.RowItems;
import com.cm55.grid.TextEdit;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.Label2;
import com.cm55.gs.db.counting.CountingSpan;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 集計範囲の編集パネル
 */
public class SpanEditPanel extends BasePanel
{

  /**
   * Wraps a SpanEditPanel in an editor dialog: setInput runs before editing and getOutput when the
   * result is collected.
   */
  public static class SpanEditDialog extends BaseEditorDialog<SpanEditPanel, CountingSpan>
  {
    public SpanEditDialog(Control parent)
    {

      super(parent, "集計範囲", new SpanEditPanel());

      // Keeps the dialog at least 500 wide, whatever its packed size.
      packWithMinWidth(500);
    }

    @Override
    protected void setInput(CountingSpan input)
    {
      panel.setSpan(input);
    }

    @Override
    protected CountingSpan getOutput()
    {
      // Returns null when the span has an error, after the panel has shown the error message.
      return panel.getSpan();
    }
  }


  private static final Logger log = LoggerFactory.getLogger(SpanEditPanel.class);

  @Override
  protected HelpLauncher getHelp()
  {
    return new HelpLauncher("window/system/CountingSpanList.html#SpanEdit");
  }  
  
  @Bound
  public CategoryNameInput titleText;

  @Bound
  public RadioGroup rangeRadios;

  @Bound
  public TextEdit spanStringText;

  @Bound
  public Label2 interpretLabel;

  public SpanEditPanel()
  {

    // Radio index i corresponds to SumRange.values()[i], so DESCRIPTIONS must list the ranges in
    // enum order.
    Item radioOptions = new RadioOptions("rangeRadios", SumRange.DESCRIPTIONS, "rangeSelection");

    Item titleItems = new RowItems(new Item[] {

      new LabelItem(null, "タイトル："),

      new FieldItem("titleText", CategoryNameInput.class),

      new LabelItem(null, "種類："),

      radioOptions,

      new LabelItem(null, "設定："),

      new FieldItem("spanStringText", TextEdit.class),

      new LabelItem(null, "解釈："),

      new LabelItem("interpretLabel", "") });

    panelItem = new FormItem(this, new LabeledItem(null, "", titleItems));

  }

  @Override
  protected void initialize()
  {

    // Registers spanModified by name, so every text change re-parses the span string.
    spanStringText.addListener(TextEdit.TextChangedEvent.class, this, "spanModified");
  }

  /** 取得した集計範囲を保持する */
  private CountingSpan countingSpan;

  public void setSpan(CountingSpan countingSpan)
  {

    // Cloning keeps edits off the caller's object until getSpan returns the copy.
    this.countingSpan = (CountingSpan) countingSpan.clone();
    // Selects the radio by enum ordinal, the inverse of the lookup in rangeSelection.
    rangeRadios.select(this.countingSpan.getRange().ordinal());
    titleText.setText(countingSpan.getTitle());
    spanStringText.setText(countingSpan.getSpanString());
    interpretLabel.setText(countingSpan.getDisplayString());
  }

  @EventHandler
  public void rangeSelection(SelectionEvent e)
  {
    int index = rangeRadios.getSelectionIndex();
    // Maps the selected radio index back to the enum, then recomputes the interpretation text for
    // the new range.
    countingSpan.setRange(SumRange.values()[index]);
    interpretLabel.setText(countingSpan.getDisplayString());
  }

  @EventHandler
  public void spanModified(TextEdit.TextChangedEvent e)
  {
    if (log.isTraceEnabled())
      log.trace("spanModified");
    // Each keystroke stores the raw text in the span; the label then shows either its
    // interpretation or the error text from getDisplayString.
    countingSpan.setSpanString(spanStringText.getText());
    interpretLabel.setText(countingSpan.getDisplayString());
  }

  /**
   * 編集した結果を返す。
   * 
   * @return 編集した結果を保持する集計範囲。エラーの場合はnull。
   */
  public CountingSpan getSpan()
  {
    // The title is only read here, not on every edit, so it must be copied before the span is
    // returned.
    countingSpan.setTitle(titleText.getText());
    // On error the display string doubles as the error message, and null tells the caller there is
    // no valid result.
    if (countingSpan.isError()) {
      MessageDialogs.showError(getShell(), countingSpan.getDisplayString());
      return null;
    }

    return countingSpan;
  }
}
