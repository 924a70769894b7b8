/*
 * Shows, and in one subclass edits, the image stored for one goods record. setupControls looks the
 * image up by the record's ID through the DAO that initialize fetches, so initialize must run
 * first. The bytes it loads are kept in imageData. The editable subclass writes the view's bytes
 * back when they differ from what was loaded. The read-only subclass reloads on every Event2 from
 * the image store.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsRecord;
import com.cm55.gs.orm.Event2;
import com.cm55.gs.swt.BaseDialog.ParamDialog;
import com.cm55.gs.swt.goods.common.GoodsPanel;
import com.cm55.gs.swt.image.ImagePanel;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

/**
 * 商品の画像パネル
 */
public abstract class GoodsImagePanel extends AbstractEditor<Goods> {
  
  private static final Logger logger = LoggerFactory.getLogger(GoodsImagePanel.class);

  protected GoodsRecord.GoodsImageDao imageStore;

  /** 画像パネル */
  protected ImagePanel imageView;
  
  /**
   * Bytes last loaded for the current record, null when it has none; saveImage compares against
   * this.
   */
  protected byte[] imageData;
  
  protected GoodsImagePanel(boolean editable) {
    super(Goods.class, editable);
    if (logger.isTraceEnabled()) logger.trace("GoodsImagePanel constructor");
    addChildren(imageView = new ImagePanel(editable));
    
    panelItem = new FormItem(this,
      new LabeledItem(null, "", imageView.getPanelItem())
    );
    
  }
  
  @Override
  protected void initialize() {
    imageStore = (GoodsRecord.GoodsImageDao) session.getStore(GoodsRecord.class);
    imageView.reset();
  }

  @Override
  protected void showRecord() {
    if (logger.isTraceEnabled()) logger.trace("setupControls "+record);
    if (record == null) {
      imageView.reset();
    } else {
      // Goods with no image row get null, and the view is given null too.
      GoodsRecord names = imageStore.findByGoodsId(record.f_id);
      if (names == null) imageData = null;
      else imageData = names.goi_image_data;
      imageView.setImageBytes(imageData);
    }
  }
  
  /**
   * 編集可能な画像パネル
   */
  public static class EditableImagePanel extends GoodsImagePanel {

    public EditableImagePanel() { super(true); }
    
    @Override
    public EditorResult save() {
      
      byte[] newImage = imageView.getImageBytes();
      if (logger.isTraceEnabled()) logger.trace("write "+newImage);
      
      // This is a reference comparison: a save happens whenever the view returns a different array
      // object from the one loaded, including null against non-null.
      if (newImage != imageData) {
        imageStore.saveImage(record.f_id, newImage);
      }
      return super.save();
    }
  }

  /**
   * レコードの変更に追従する表示用の画像パネル
   */
  public static class RecordWatchingImagePanel extends GoodsImagePanel {
    public RecordWatchingImagePanel() { super(false); }
    
    @Override
    protected void initialize() {
      super.initialize();
      imageStore.addListener(Event2.class, this, "recordChanged");
    }
    
    @EventHandler
    public void recordChanged(Event2 event) {
      // Once the shell is disposed the event is ignored; otherwise any store event reloads the
      // current record's image.
      if (this.getShell().isDisposed()) return;
      showRecord();
    }
  }
  
  public static class GoodsImageViewer extends GoodsPanel implements ParamDialog {
    public GoodsImageViewer(Control parent) { super(parent, "商品画像", new RecordWatchingImagePanel()); }
  }
  public static class GoodsImageFrame extends EditorFactory<EditableImagePanel> {
    public GoodsImageFrame(Control parent) { super(parent, "商品画像", new EditableImagePanel()); }
  }
  
}
