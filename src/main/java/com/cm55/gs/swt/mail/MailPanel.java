/*
 * Shows one MailBody as its message text plus a three-column table of its attachments. The
 * constructor stacks two labelled items, the message area and the attachment grid, in a 50/50 grid
 * form. setMail fills the text and replaces the grid columns with anonymous columns that read file
 * name, byte size and MIME type from mail.attachments by row index. MailContentPanel puts a new
 * MailPanel in a dialog and sends each setInput value to setMail.
 */
package com.cm55.gs.swt.mail;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.TextItem;
import com.cm55.gs.db.mail.MailBody;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

/**
 * メールを表示するパネル
 *
 */
public class MailPanel extends BasePanel
{
  private static final Logger logger = LoggerFactory.getLogger(MailPanel.class);

  @Bound
  public TextItem messageArea;

  @Bound
  public Grid attachGrid;

  public MailPanel() {
    var messageItem = new LabeledItem(null, "メッセージ", new FieldItem("messageArea", TextItem.class));
    var attachItem = new LabeledItem(null, "添付ファイル", new FieldItem("attachGrid", Grid.class));
    // Each weight in {50, 50} pairs with the item at the same position, so the message and the
    // attachment grid get equal shares.
    panelItem = new FormItem(this, new GridItem( new Item[] { messageItem, attachItem }, new int[] {50, 50}));

  }


  /**
   * メール本体をセットする
   */
  public void setMail(MailBody mail) {

    // mail must not be null, because its fields are read directly.
    messageArea.setText(mail.message);

    // The row count comes from the list size, and the columns below capture mail and read each row
    // lazily, so a later setMail replaces both the count and the columns.
    attachGrid.setRowCount(mail.attachments.size());
    attachGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("ファイル名",  null) {
        @Override
        protected String getText(int row) {
          return mail.attachments.get(row).fileName;
        }
      },
      new GridControl.RightTextColumn("サイズ", "1234567890バイト") {
        @Override
        protected String getText(int row) {
          // The size shown is the attachment's byte array length, so 2048 bytes shows as "2048
          // バイト".
          return mail.attachments.get(row).fileBytes.length + " バイト";
        }
      },
      new GridControl.Column("Mimeタイプ", null) {
        @Override
        protected String getText(int row) {
          return mail.attachments.get(row).mimeType;
        }
      }
    });
  }


  /**
   * メール内容を表示するためのコンテントパネルである。
   *
   */
  public static class MailContentPanel extends BasePanel.BaseErrorDialog<MailPanel, MailBody> {

    public MailContentPanel(Control parent) {
      super(parent, "メール内容", new MailPanel());
    }

    @Override
    public void setInput(MailBody in) {
      panel.setMail(in);
    }
  }

}
