/*
 * Shows an image held as a byte array, with a status line giving its byte size and pixel
 * dimensions, and lets the user save it to a file. When editable, the panel also loads images from
 * a file chooser or from a file dropped on the viewer, up to MAX_IMAGE_KBYTES, and clears them
 * after confirmation. The bytes in imageBytes and the panel's enabled flag decide, through
 * updateState, which buttons are active and whether drops are accepted. The panel starts disabled
 * and becomes enabled once setImageBytes succeeds; reset returns it to that empty, disabled state.
 * ImageDialog wraps an editable panel and returns EMPTY_BYTES instead of null when no image is
 * held.
 */
package com.cm55.gs.swt.image;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ImageViewer;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SingleItem;
import com.cm55.gs.db.util.ImageType;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.FileUtils;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 画像を表示し、読込・クリア・保存を行うパネル。
 * 編集不可の場合は保存ボタンのみを表示する。
 */
public class ImagePanel extends BasePanel {
  
	private static final Logger LOG = LoggerFactory.getLogger(ImagePanel.class);
	
	/**
	 * Size cap in kilobytes. loadFile passes 300 * 1000 = 300000 bytes as the read limit, and the
	 * hint label quotes the same number.
	 */
	private static final int MAX_IMAGE_KBYTES = 300;
	
	private boolean editable;
	
	public ImagePanel(boolean editable) {
		this.editable = editable;
		if (LOG.isTraceEnabled()) LOG.trace("ImagePanel "+editable);
		Item controlItem = null;
		if (editable) {
			controlItem =
			new Layouts.CompositeItemBuilder(null,					
			new LabelItem(null,"※受入可能な画像ファイルは最大 "+MAX_IMAGE_KBYTES+" Kバイトです"),
			new ItemGroup(new Item[] {
				new ButtonItem("loadButton", "読込","loadImage"),
				new ButtonItem("clearButton", "クリア","clearImage"),
				new ButtonItem("saveButton","保存", "saveImage")
			}));
		} else {
			// Read-only panels show only the save button, so updateState touches loadButton and
			// clearButton only when editable.
			controlItem = new SingleItem(new ButtonItem("saveButton","保存", "saveImage"));
		}
		panelItem =
		new FormItem(this,		
		new Layouts.ColumnLayout(
			new LabelItem("statusLabel", ""),		
			new FieldItem("imageCanvas",ImageViewer.class),
			controlItem
		));		
	}
  
  @Bound
  public ImageViewer imageCanvas;
  @Bound
  public Label2 statusLabel;
  @Bound
  public Button loadButton;
  @Bound
  public Button saveButton;
  @Bound
  public Button clearButton;

  
  @Override
  protected void initialize() {
  	// The panel stays disabled until setImageBytes succeeds, so no button or drop works before an
  	// image is supplied.
  	setEnabled(false);
  	updateState();
  }  
  
  public static class ImageDialog extends BaseEditorDialog<ImagePanel, byte[]> {
    public ImageDialog(Control control) {
      super(control, "イメージ", new ImagePanel(true));
    }
    @Override
    protected void setInput(byte[] bytes) {
      panel.setImageBytes(bytes);
    }
    @Override
    protected byte[] getOutput() {
      if (panel.imageBytes == null) return EMPTY_BYTES;
      else return panel.imageBytes;
    }    
  }
  
  public static byte[] EMPTY_BYTES = {};
  

  private byte[] imageBytes;
    
  /**
   * 画像を渡す
   * @param bytes
   */
  public void setImageBytes(byte[] bytes) {
		if (LOG.isTraceEnabled()) LOG.trace("setImageBytes "+bytes);
  	// 画像を渡す。失敗した場合は処理しない。
  	// ここで画像サイズはimageCanvasのリサイズ元になる
  	if (!imageCanvas.setImageBytes(bytes)) return;
    // State changes only after the viewer accepts the bytes. A null array, if the viewer accepts
    // it, is stored as no image and leaves the status blank.
    this.imageBytes = bytes;
    statusLabel.setText("");
    if (imageBytes != null) { 
    	Point size = imageCanvas.getImageSize();
    	// Example: a 120000-byte image of 640 by 480 pixels shows as 120000 バイト 640 × 480.
    	statusLabel.setText(imageBytes.length+" バイト   "+size.x+" × "+size.y);
    }
    setEnabled(true);
    updateState();
  }
  
  /**
   * 
   * @return バイト列画像
   */
  public byte[] getImageBytes() {
    return imageBytes;
  }
  
  /**
   * リセット
   */
  public void reset() {
  	// Unlike setImageBytes, this ignores the viewer's result and disables the panel again.
  	imageBytes = null;
  	imageCanvas.setImageBytes((byte[])null);
  	setEnabled(false);
  	updateState();
  }
  
  /**
   * 状態を更新する
   */
  private void updateState() {
		if (LOG.isTraceEnabled()) LOG.trace("changeState enabled:"+isEnabled()+", imageBytes:"+imageBytes);
  	if (editable) {
    	loadButton.setEnabled(isEnabled());
    	// Clear and save need both an image and an enabled panel.
    	clearButton.setEnabled(imageBytes != null && isEnabled());
  	}
  	saveButton.setEnabled(imageBytes != null && isEnabled());
  	if (editable && isEnabled()) {
  		// Drops are accepted only on editable, enabled panels; otherwise the listener is removed.
  		imageCanvas.setFileDropListener(dropListener);
  	} else {
  		imageCanvas.setFileDropListener((ImageViewer.FileDropListener)null);
  	}
  }

  /**
   * Static, so every ImagePanel instance opens its save dialog in the directory of the last save.
   */
  private static File lastDirectory = null;
  
  @EventHandler
  public void loadImage(SelectionEvent e) {
  	File file = FileDialogs.openFile(getShell(), new String [] {"jpg","jpeg","gif","png"});
  	if (file == null) return;
  	loadFile(file);
  }
  
  /**
   * Shared by the load button and file drops. It returns whether the image was replaced, and the
   * drop listener passes that result back to the viewer. It asks for confirmation only when the
   * viewer already shows an image.
   */
  private boolean loadFile(File file) {
  	// 現在画像あり。
  	if (imageCanvas.hasImage()) {
  		// 上書きしてもよろしいか。
  		boolean yes = MessageDialogs.askConfirm(imageCanvas.getControl(), "画像を置換しますか？");
  		// 否の場合は処理しない。
  		if (!yes) return false;  		  
  	}
  	
  	// ファイルのバイト列を読み込み = 最大バイト数指定
  	byte[] bytes = FileUtils.readFileBytes(file, MAX_IMAGE_KBYTES * 1000);
  	// A null read leaves the current image in place.
  	if (bytes == null) return false;
  	  	  	
  	// きちんと画像ファイルとして読み込めた場合。
  	if (imageCanvas.setImageBytes(bytes)) { 
  		this.imageBytes = bytes;
  		statusLabel.setText(bytes.length+" バイト   "+imageCanvas.getImageSize().x+" × "+imageCanvas.getImageSize().y);
  		// クリアボタン、保存ボタンを有効にする。
  		clearButton.setEnabled(true);
  		saveButton.setEnabled(true);
  		updateState();
  		return true;
  	}
  	// Bytes the viewer rejects are discarded, and the state is refreshed without changing
  	// imageBytes.
  	updateState();
  	return false;  	
  }
  
  @EventHandler
  public void saveImage(SelectionEvent e) {    
    if (imageBytes == null) return;    
    
    // 保存ファイル名を取得。
    ImageType imageType = ImageType.detect(imageBytes);    
    if (imageType == null) {
    	MessageDialogs.showWarning(getShell(), "画像タイプが判定できません");
    	return;
    }
    
    // ファイル保存用ダイアログを出してファイル名を取得する
    // 最後のディレクトリに保存
    File file = FileDialogs.saveFileInDir(getShell(), "保存ファイル名", imageType.extension, lastDirectory, true);    
    if (file == null) return;
    lastDirectory = file.getParentFile();
    
    // ファイルに保存
    try {
    	// The inner handler cleans up and rethrows, so the outer catch shows one warning for both
    	// open and write failures.
    	OutputStream os = new FileOutputStream(file);
    	try {
    		os.write(imageBytes);
    		os.close();
    	} catch (IOException ex) {
    		try {
    			os.close();
    		} catch (IOException closeEx) {
    			// 既にエラー処理中のため無視する
    		}
    		// 書き込みに失敗したファイルは削除する
    		file.delete();
    		throw ex;
    	}
    } catch (IOException ex) {
    	MessageDialogs.showWarning(getShell(), "保存できません："+ex.toString());
    } 
  }
  
  @EventHandler
  public void clearImage(SelectionEvent e) {
  	// 消去していいか。
  	boolean yes = MessageDialogs.askConfirm(getShell(), "画像を消去しますか？");
  	// 否の場合は処理しない。
  	if (!yes) return;  	
  	// If the viewer refuses the null image, imageBytes and the buttons keep their previous state.
  	if (!imageCanvas.setImageBytes((byte [])null)) return;
  	imageBytes = null;
  	statusLabel.setText("");
  	updateState();
  }
    
  /**
   * updateState installs this on the viewer only while the panel is editable and enabled.
   */
  protected final ImageViewer.FileDropListener dropListener = new ImageViewer.FileDropListener() {
    public boolean onFileDropped(File file) {
      return loadFile(file);
    }
  };
  
}
