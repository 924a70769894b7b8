/*
 * Shows one image on an SWT canvas, scaled to fit, and passes the first file dropped onto the
 * canvas to a listener. createControl must run first: it creates the canvas and wires its paint,
 * dispose and drop handlers, and setImageBytes redraws that canvas. setImageBytes decodes bytes
 * into ImageData, records the pixel size, and hands an ImageDescriptor to setImageDescriptor.
 * setImageDescriptor swaps the single Image and disposes the old one. onPaint draws either that
 * image or a centred placeholder message, and onDispose frees the image when the canvas goes away.
 */
package com.cm55.grid;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 画像表示表示。
 *
 */
public class ImageViewer extends CustomControl {

  private static final Logger logger = LoggerFactory.getLogger(ImageViewer.class);

  /**
   * Created by createControl; stays null until then, and setImageDescriptor needs it to be set.
   */
  protected Canvas canvas;

  /**
   * キャンバススタイル
   */
  protected int style = SWT.NONE;

  /**
   * 画像
   */
  protected Image image;

  /**
   * 画像サイズ
   */
  protected Point imageSize;

  /**
   * コントロールを生成して返す。
   *
   * @param parent 親コンポジット
   * @return 生成したキャンバス
   */
  @Override
  public Control createControl(Composite parent) {

    // The style field is read only here, so a subclass must change it before createControl runs.
    canvas = new Canvas(parent, style);

    canvas.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        ImageViewer.this.onPaint(e);
      }
    });

    canvas.addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        ImageViewer.this.onDispose(e);
      }
    });

    // Runs after the canvas exists, because the DropTarget is attached to it.
    setupDropTarget();

    return canvas;
  }

  /**
   * ファイルドロップリスナ
   *
   * @param listener
   */
  public void setFileDropListener(FileDropListener listener) {
    // A null listener leaves dragEnter without a copy detail and makes drop deliver nothing.
    this.fileDropListener = listener;
  }

  /**
   * ファイルドロップリスナ
   */
  protected FileDropListener fileDropListener;

  /**
   * ファイルドロップリスナインターフェイス
   *
   */
  public interface FileDropListener {
    /**
     * ファイルがドロップされたときに呼ばれる。
     *
     * @param file ドロップされたファイル
     */
    public boolean onFileDropped(File file);
  }

  /**
   * FileTransfer carries the dropped items as a String array of file paths, which drop casts
   * event.data to.
   */
  protected Transfer fileTransfer = FileTransfer.getInstance();
  /**
   * ドロップターゲットを設定する
   */
  protected void setupDropTarget() {
    Transfer[] types = new Transfer[] {fileTransfer};
    // Only copy drops are offered; the dropped files are never moved.
    DropTarget dropTarget = new DropTarget(canvas, DND.DROP_COPY);
    dropTarget.setTransfer(types);
    dropTarget.addDropListener(new FileDropAdapter());
  }

  /**
   * ファイルドロップアダプタ
   *
   */
  protected class FileDropAdapter extends DropTargetAdapter {

    @Override
    public void dragEnter(DropTargetEvent event) {
      if (fileDropListener == null) return;

      // The copy detail is set only when a listener exists and the offered data is file paths;
      // otherwise the detail SWT chose stays as it is.
      if (fileTransfer.isSupportedType(event.currentDataType)) {
        event.detail = DND.DROP_COPY;
      }
    }

    @Override
    public void drop(DropTargetEvent event) {
      if (logger.isTraceEnabled())
        logger.trace("drop " + event.data);
      // Directories and paths that do not exist are skipped, and the loop stops after the first
      // usable file. For example, dropping [folder, a.png, b.png] delivers only a.png. The boolean
      // returned by the listener is not used.
      for (String filePath: (String[]) event.data) {
        File file = new File(filePath);
        if (file.isDirectory() || !file.exists()) continue;
        if (fileDropListener != null) fileDropListener.onFileDropped(file);
        break;
      }
    }
  }

  /**
   * このビュアーに表示される画像をバイト配列で指定する。
   *
   * @param bytes 画像のバイト配列。nullの時は画像を破棄する
   * @return 読み込みまたは画像生成に失敗した場合はfalse, 他の場合はtrue。
   */
  public boolean setImageBytes(byte[] bytes) {

    // Reset first so a null input or a failed decode leaves no size behind. It is set as soon as
    // the data decodes, before the SWT Image is created.
    imageSize = null;

    if (bytes == null) {
      setImageDescriptor(null);
      return true;
    }

    ByteArrayInputStream in = new ByteArrayInputStream(bytes);

    try {
      ImageData imageData = new ImageData(in);
      imageSize = new Point(imageData.width, imageData.height);
      if (!setImageDescriptor(ImageDescriptor.createFromImageData(imageData))) return false;
    } catch (OutOfMemoryError e) {
      return false;
    } catch (Exception e) {
      return false;
    } finally {
      try {
        in.close();
      } catch (Exception e) {
        // ignore
      }
    }

    return true;
  }

  public Point getImageSize() {
    return imageSize;
  }

  /**
   * 画像をSWTのImageとして受け取る。画像は一つである。null指定の時は画像破棄の意味になる
   *
   * @param imageDesc
   */
  private boolean setImageDescriptor(ImageDescriptor imageDesc) {

    Image newImage = null;

    if (imageDesc != null) {
      try {
        // The new image is built before the old one is touched, so if creation throws, the
        // previous image stays and is still shown.
        newImage = imageDesc.createImage();
      } catch (Exception e) {
        return false;
      }
    }

    // SWT images hold native resources that are only freed by dispose. The replaced image is
    // released here, and a null descriptor just clears the image, so the redraw shows the
    // placeholder.
    if (image != null) image.dispose();
    image = newImage;

    canvas.redraw();

    return true;
  }

  /**
   * 画像を保持しているかを返す。
   */
  public boolean hasImage() {
    if (image != null) return true;
    else return false;
  }

  /**
   * 色んな大きさの画像をサイズを自動調整して表示すること。できることならアスペクト比不変で。
   */
  public void onPaint(PaintEvent e) {

    GC gc = e.gc;
    Rectangle clientArea = canvas.getClientArea();

    //表示する画像がない場合
    if (image == null) {
      // 画像が設定されていないことを表示する
      String message = "画像はありません";
      gc.getFont();
      Point pt = gc.stringExtent(message);
      // Centres the message: with a 200x100 client area and an 80x16 text extent, it is drawn at
      // x=60, y=42.
      gc.drawText(message, clientArea.x + clientArea.width/2-pt.x/2, clientArea.y + clientArea.height/2-pt.y/2);
      //表示するものはなし.
      return;
    }

    Rectangle bounds = image.getBounds();

    //アスペクト比無視の場合
    if (!keepAspect) {
      // Stretches the whole source image over the entire client area, ignoring its proportions.
      gc.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height, clientArea.x, clientArea.y, clientArea.width, clientArea.height);
      return;
    }

    int dstWidth, dstHeight;

    //クライアント域とマッチするように画像を拡大する処理
    if (bounds.height*clientArea.width < clientArea.height*bounds.width) {
      dstWidth = clientArea.width;
      dstHeight = dstWidth * bounds.height / bounds.width;
    } else {
      dstHeight = clientArea.height;
      dstWidth = dstHeight * bounds.width / bounds.height;
    }

    gc.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height, (clientArea.width-dstWidth)/2, (clientArea.height-dstHeight)/2, dstWidth, dstHeight);
  }

  /**
   * Read by onPaint; the default true skips the stretched drawing.
   */
  protected boolean keepAspect = true;

  public void onDispose(DisposeEvent e) {
    // Releases the native image when the canvas is disposed; clearing the field stops a later
    // dispose from touching it.
    if (image != null) {
      image.dispose();
      image = null;
    }
  }


}
