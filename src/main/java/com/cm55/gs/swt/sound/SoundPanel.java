/*
 * Edits one SoundData: the user loads a wav file from a dialog or by dropping it on the title
 * label, then can set a title, clear it or play it. Every change of data goes through setSound,
 * which stores the value and enables the title, clear and play buttons only while a sound exists.
 * Loading passes bytesLimit to SoundData.loadFile, treats a null result as too large, and plays a
 * new sound at once. SoundPanelWrapper runs the panel in an editor dialog, with setInput calling
 * setSound and getOutput returning getSound.
 */
package com.cm55.gs.swt.sound;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.audio.AudioPlayer;
import com.cm55.gs.audio.AudioSource;
import com.cm55.gs.db.sound.SoundData;
import com.cm55.gs.swt.dialog2.FileDropTarget;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.File;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class SoundPanel extends BasePanel {

  public static class SoundPanelWrapper extends BasePanel.BaseEditorDialog<SoundPanel, SoundData> {

    public SoundPanelWrapper(Control control) {
      super(control, "サウンド", new SoundPanel());
    }

    @Override
    protected void setInput(SoundData in) {
      panel.setSound(in);
    }

    @Override
    protected SoundData getOutput() {
      return panel.getSound();
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(SoundPanel.class);

  /**
   * With no limit given, files are capped at 30000 bytes.
   */
  private static final int DEFAULT_BYTES_LIMIT = 30000;

  private int bytesLimit = DEFAULT_BYTES_LIMIT;

  @Bound public Label2 titleLabel;
  @Bound public Button readButton;
  @Bound public Button titleButton;
  @Bound public Button clearButton;
  @Bound public Button playButton;

  private SoundData sound;

  public SoundPanel() {
    this(DEFAULT_BYTES_LIMIT);
  }

  public SoundPanel(int bytesLimit) {
    this.bytesLimit = bytesLimit;
    panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(null, new LabelItem("titleLabel", ""), new ItemGroup(new Item[] {
      new ButtonItem("readButton", "読込", "read"),
      new ButtonItem("titleButton", "ﾀｲﾄﾙ", "title"),
      new ButtonItem("clearButton", "ｸﾘｱ", "clear"),
      new ButtonItem("playButton", "再生", "play")
    })));
  }

  @Override
  protected void initialize() {

    // Dndを設定する
    new FileDropTarget(titleLabel) {
      @Override
      protected void onFileDropped(File file) {
        // A dropped file takes the same load, check and play path as a file chosen with the read
        // button.
        loadSound(file);
      }
    };

    // The panel starts empty, so only the read button is enabled.
    setSound(null);
  }

  public void setSound(SoundData soundData) {

    sound = soundData;
    boolean exists = soundData != null;

    titleLabel.setText(exists ? soundData.describe() : "");
    // Reading is always allowed, even when a sound is already set, because it replaces the old
    // one.
    readButton.setEnabled(true);
    titleButton.setEnabled(exists);
    clearButton.setEnabled(exists);
    playButton.setEnabled(exists);
  }

  /**
   * 読込
   */
  @EventHandler
  public void read(SelectionEvent e) {

    // 音声ファイルを選択する
    var file = FileDialogs.openFileByExtension(getShell(), "wav");
    // A cancelled dialog gives null, and the current sound stays unchanged.
    if (file == null) return;

    // 読み込む
    loadSound(file);
  }

  private void loadSound(File file) {
    try {

      // 音声ファイルを読み込み、サウンドデータを設定する。制限を越えたら警告
      var newSound = SoundData.loadFile(file, bytesLimit);
      // A null result shows the size warning and leaves the current sound in place.
      if (newSound == null) {
        MessageDialogs.showWarning(getShell(), "ファイルが大きすぎます。\nここでは " + bytesLimit + "バイトまでが登録可能です。");
        return;
      }

      // サウンドデータを設定する
      setSound(newSound);
      // 読み込んだら再生する
      play(null);

    }catch (Exception ex) {
      // Any load failure prints the stack trace and shows the message, and the appended "" makes a
      // null message appear as the text "null".
      ex.printStackTrace();
      MessageDialogs.showWarning(getShell(), ex.getMessage() + "");
    }
  }

  @EventHandler
  public void title(SelectionEvent e) {
    if (sound==null) return;

    // タイトルを入力させる
    String newTitle = InputDialogs.showInput(getShell(), "サウンドタイトル", "サウンドタイトル", null);
    // A cancelled input gives null and keeps the old title.
    if (newTitle == null) return;

    //サウンドにタイトルを設定する
    sound.setTitle(newTitle);
    // The label is refreshed here because setTitle changes only the data.
    titleLabel.setText(sound.describe());
  }

  @EventHandler
  public void clear(SelectionEvent e) {
    if (sound == null) return;
    // 確認
    boolean yes = MessageDialogs.askConfirm(getShell(), "サウンドを消去します");
    // Clearing happens only after the user confirms.
    if (!yes) return;

    // サウンドを消去する
    setSound(null);
  }

  @EventHandler
  public void play(SelectionEvent e) {
    if (sound == null) return;

    // The stored bytes are played as they are, and the event is never read, so loadSound can call
    // this with null.
    AudioPlayer.play(new AudioSource.ByteArraySource(sound.data));
  }

  public SoundData getSound() {
    // The returned object is the one the panel edits in place, and it is null after clear.
    return sound;
  }
}
