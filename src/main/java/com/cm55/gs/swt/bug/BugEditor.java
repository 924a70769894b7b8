/*
 * Edits one bug or request: the kind, rank and status radios and the title come from the BugTitle
 * row, while the detail text sits in a separate BugDetail row linked back to it by title id.
 * showRecord fills the widgets and looks up the detail row. save copies the widgets back, derives
 * the start and end dates, writes the title row and then creates or updates the detail row.
 */
package com.cm55.gs.swt.bug;

import com.cm55.gs.db.bug.BugCategory;
import com.cm55.gs.db.bug.BugDetail;
import com.cm55.gs.db.bug.BugDetail.BugDetailHome;
import com.cm55.gs.db.bug.BugKind;
import com.cm55.gs.db.bug.BugRank;
import com.cm55.gs.db.bug.BugStatus;
import com.cm55.gs.db.bug.BugTitle;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MultiLineText;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.util.Bound;
import com.cm55.util.EDate;

import org.eclipse.swt.widgets.Control;

/**
 * 不具合・要望エディタ
 * テーブルはBugTitle、詳細テーブルはBugDetailである。
 * BugDetailのbgd_title_idはBugTitleへの参照
 */
public class BugEditor extends AbstractEditor<BugTitle> {
	
	// 種類ラジオボタン
	@Bound public RadioGroup kindRadios;
	
	// 状態ラジオボタン
	@Bound public RadioGroup statusRadios;
	
	// ランクラジオボタン
	@Bound public RadioGroup rankRadios;

	// タイトル入力フィールド
	@Bound public CategoryNameInput titleEdit;
	
	// 詳細入力フィールド
	@Bound public MultiLineText detailEdit;

	/** カテゴリ (新規のときに使用) */
	protected BugCategory category;
	
	/**
	 * Both are set in showRecord. save reuses detailHome and treats a null detail as a title that
	 * has no detail row yet.
	 */
	protected BugDetailHome detailHome;
	protected BugDetail detail;
	
  public BugEditor() {
    super(BugTitle.class, true);

    // Each string name given to RadioOptions or FieldItem matches one of the @Bound fields above.
    final Item kindRadioItem = new ItemGroup(
    		new LabeledItem(null, "種類", new RadioOptions("kindRadios", BugKind.descriptions, null)),
    		new LabeledItem(null, "ランク", new RadioOptions("rankRadios", BugRank.descriptions, null)),
    		new LabeledItem(null, "状態", new RadioOptions("statusRadios", BugStatus.descriptions, null))
    		); 
    
    final Item titleEditItem = new LabeledItem(null, "タイトル", new FieldItem("titleEdit", CategoryNameInput.class));
    final Item detailEditItem = new LabeledItem(null, "詳細", new FieldItem("detailEdit", MultiLineText.class));
    
    panelItem = new FormItem(this, new ColumnLayout(
		new ItemList(kindRadioItem, titleEditItem), detailEditItem, null
	));
  }

  /** データベースからの読み出し */
  @Override
  protected void showRecord() {
  	kindRadios.select(record.bgt_kind);
  	statusRadios.select(record.bgt_status);
  	rankRadios.select(record.bgt_rank);
  	titleEdit.setText(record.bgt_title);
  	// 詳細を設定する
  	detailHome = (BugDetailHome) session.getStore(BugDetail.class);
  	detail = detailHome.findByTitleId(record.f_id);
  	// 詳細があれば、その内容を、無ければ空を設定する
  	if (detail != null) detailEdit.setText(detail.bgd_detail);
  	else detailEdit.setText(""); 
  }
  
  /** データベースへの書き込みのためにValuesを採集 */
  @Override
  public EditorResult save() {

  	// The selected index is used as an ordinal into values(), so each descriptions array must list
  	// its choices in the enum's declaration order.
  	record.setKind(BugKind.values()[kindRadios.getSelectionIndex()]);
  	final BugStatus newStatus = BugStatus.values()[statusRadios.getSelectionIndex()];
  	record.setStatus(newStatus);
  	
  	record.bgt_title = titleEdit.getText();
  	// 新規のときは、カテゴリIDを登録する
  	if (record.bgt_category_id == null) {
  		// category must already have been set through saveWithCategory whenever the record has no
  		// category id yet.
  		record.bgt_category_id = category.f_id;
  	}
  	if (record.bgt_start_date == null) record.bgt_start_date = new EDate();
  	record.setRank(BugRank.values()[rankRadios.getSelectionIndex()]);
  	
  	// 不具合ステータスにより、終了日を決定する
  	switch(newStatus) {
  	// Example: a record completed earlier keeps its end date when saved as COMPLETED again. It
  	// loses that date when reopened as OPEN, and gets today's date when it is completed once more.
  	case OPEN:
  		// 終了日はnull
  		record.bgt_end_date = null;
  		break;
  	case COMPLETED:
  	case REJECTED:
  		// 終了日は、まだ無ければ本日
  		if (record.bgt_end_date == null) record.bgt_end_date = new EDate();
  		break;
    default:
      assert(false);
  	}

  	// データベースに保存
    record.write(this);
    
    // 詳細がnullの場合はあたらしく作成する（新規のケース)
    // これで、BUG_TITLEのBGT_ID ==> BUG_DETAILのBGD_TITLE_IDとなる
    if (detail == null) {
    	// The title row was written first, so record.f_id is available here as the link from the
    	// new detail row.
    	detail = detailHome.create();
    	detail.bgd_title_id = record.f_id;
    }
    
    // 詳細のコンテントをセットして保存
    detail.bgd_detail = detailEdit.getText();
    detail.write(this);
    
    // The caller of the editor gets back the id of the title row.
    return new SaveResult(record.f_id);
  }
  
  /**
   * EditorFactory - カテゴリの情報を含む
   */
  public static class BugEditorFactory extends EditorFactory<BugEditor> {
  	public BugEditorFactory(Control parentControl) {
  		super(parentControl, "バグ・要望編集", new BugEditor());
  	}
  	
  	/**
  	 * Stores the category on the editor before editing, so that save can file a new record under
  	 * it. The return value is whatever edit yields for targetId.
  	 */
  	public Long saveWithCategory(Session session, final Long targetId, BugCategory cat) {
  		panel.category = cat;
  		return edit(session, targetId);
  	}
  }
}
