/*
 * Lets the user pick a server release ZIP, either through a file dialog or by dropping it on the
 * label, then checks it and streams it to the server. checkFile runs UpdateChecker under a
 * progress dialog. It rejects errors and ZIPs that need a newer Java than the server reports, and
 * it backs up the database when the update changes it; only then does it record selectedFile.
 * applyUpdate needs that recorded file and the user's confirmation, then sends the bytes to the
 * server's ServerUpdater while showing percent progress. serverAdmin and serverConfig are fetched
 * in initialize and used by both steps.
 */
package com.cm55.gs.swt.server;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.intf.ServerAdmin;
import com.cm55.gs.intf.ServerConfiguration;
import com.cm55.gs.intf.ServerUpdater;
import com.cm55.gs.swt.dialog2.FileDropTarget;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.standalone.UpdatePanel;
import com.cm55.gs.upd.UpdateChecker;
import com.cm55.gs.upd.UpdateChecker.CheckResult;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import lipermimod.util.PullStream;
import lipermimod.util.PullStreamServer;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class ServerUpdatePanel extends BasePanel {

	@Override
	protected HelpLauncher getHelp() {
		return new HelpLauncher("window/server/ServerUpdate.html");
	}
	
	private static final Logger log = LoggerFactory.getLogger(ServerUpdatePanel.class);
	
	@Bound
	public Label2 fileLabel;
	
	/**
	 * Holds a file only after it has passed every check in checkFile; while it is null,
	 * applyUpdate refuses to run.
	 */
	private File selectedFile;
	
	private ServerAdmin serverAdmin;
	private ServerConfiguration serverConfig;

	public ServerUpdatePanel() {
		String message = "新リリースZIPファイル （現在は 1.40.14）";
		panelItem = new FormItem(this,
			new LabeledItem(null, message, 
				new CompositeItemBuilder(null,
					new LabelItem("fileLabel", ""),
					new ButtonItem(null, "ファイル指定", "selectSourceZip")
				)						
			)
		);
	}

	@Override
	protected void initialize() {
		
		// ファイルドロップを受け付けるようにする
		new FileDropTarget(fileLabel) {
			@Override
			protected void onFileDropped(File file) {
				checkFile(file);
			}			
		};
		
		// Fetched once per initialize; the Java version check in checkFile uses the configuration
		// captured here.
		serverAdmin = AppContext.rmiClient.getServerAdmin();
		serverConfig = serverAdmin.getServerConfiguration();
	}
	
	@EventHandler
	public void selectSourceZip(SelectionEvent e) {
		File file = FileDialogs.openFileByExtension(getShell(), "zip");
		if (file == null) return;
		checkFile(file);
	}
	
	private void checkFile(File file) {
		if (log.isTraceEnabled()) log.trace("checkFile");
		
		// Cleared first so that a file failing any later check leaves nothing selected, even if an
		// earlier file had passed.
		selectedFile = null;
		
		fileLabel.setText("");
		
		CheckResult result = (CheckResult) new ProgressDialog(getShell(), "チェック中")
			.run(new Invoker.Callback<CheckResult>() {
				@Override
				public CheckResult execute(ProgressInfo progressInfo) {
					// The check runs inside the progress dialog's callback and looks for
					// server.jar inside the chosen ZIP.
					return new UpdateChecker().setTargetJarName("server.jar").checkZip(progressInfo, file);
				}
			});
			
		// 警告か、エラーの場合には表示させる
		switch (result.status) {
		// WARNING is shown as information and processing continues; ERROR shows a warning and
		// stops. Any other status falls through with no message.
		case WARNING:
			MessageDialogs.showInfo(getShell(), result.message);
			break;
		case ERROR:
			MessageDialogs.showWarning(getShell(), result.message);
			return;
		}
		
		// サーバのJavaバージョンがZIPの「必要バージョン」よりも小さければエラー
		if (UpdatePanel.compareJavaVersions(serverConfig.javaVersion, result.requiredJavaVersion) < 0) {
			MessageDialogs.showWarning(getShell(), "更新プログラムを実行するにはサーバ側のJavaバージョンとして " + 
					result.requiredJavaVersion + " 以上が必要です。\n" +
					"現在のバージョンは " + serverConfig.javaVersion + " です。"
			);
			return;
		}
		
		// DB更新がある場合には、現在のDB内容をバックアップする。
		if (result.dbUpdate) {
			// The backup is taken when the file is accepted, before the update is applied, and
			// only for ZIPs that report a database update.
			SystemBackup.backupToLocalFile(getShell(), session);
		}
		
		// 選択ファイルを更新する
		this.selectedFile = file;
		// Reached only after every check has passed, so the label shows only accepted files.
		fileLabel.setText(selectedFile.toString());
	}
	
	public Boolean applyUpdate() {
		if (selectedFile == null) {
			MessageDialogs.showWarning(getShell(), "ファイルが指定されていません");
			return null;
		}
			
		boolean yes =  MessageDialogs.askConfirm(getShell(), 
			"サーバプログラムの更新を実行します。\n" +
			"稼動中のサーバが停止されるため、全端末が一時的に使用不能になります。\n" + 
			"サーバが再起動してから、各端末を起動し直してください。\n\n" + 
			"更新を実行しますか？"
		);
		if (!yes) return null;
		
		// The file length is the denominator for the progress percentage computed while sending.
		long total = selectedFile.length();
		
		InputStream input;	
		try {
			// If the file cannot be opened, the error text is shown and null is returned, just as
			// when the user declines.
			input = new FileInputStream(selectedFile);
		} catch (IOException ex) {
			MessageDialogs.showWarning(getShell(), "ファイルをオープンできません：" + ex.getMessage());
			return null;
		}	
		
		String error;
		try {
		error = (String) new ProgressDialog(getShell(),  "ZIPファイル送信中").run(new Invoker.Callback<String>() {
			@Override
			public String execute(ProgressInfo progressInfo) {
				// Adds a child counter to the dialog's progress so the send can report its own
				// percentage.
				var counter = progressInfo.addExternalChild();
				
				PullStream stream = new PullStreamServer(input) {
					long bytesSent = 0;
					@Override
					public byte[] input(int n) throws IOException {
						byte[] got =  super.input(n);
						// Only non-null chunks advance the count. Example: with total 2,000,000
						// bytes and 500,000 sent, 500,000*100/2,000,000 = 25. Multiplying before
						// dividing, in long arithmetic, keeps small fractions from rounding down
						// to 0.
						if (got != null) {
							bytesSent += got.length;
							int percent = (int)(bytesSent * 100 / total);
							counter.set("データ送信", percent);
							System.out.println(bytesSent + ", " + total + ", " + percent);
						}
						return got;
					}
				};
				
				ServerUpdater updater = serverAdmin.getUpdater();
				// The server pulls the file through this stream. Its return value is an error
				// message, and null means success.
				return updater.readUpdate(stream);
			} 
		});
		} finally {
			try {
				input.close();
			} catch (IOException ex) {
				log.trace("close failed");
			}
		}
		
		// A non-null string from the server is shown as a warning, and null is returned so the
		// caller sees a failed update.
		if (error != null) {
			MessageDialogs.showWarning(getShell(), error);
			return null;
		} 
		
		return true;
	}
	
	public static class ServerUpdateWindow extends AbstractOutputDialog<ServerUpdatePanel, Boolean> {
		public ServerUpdateWindow(Control control) {
			super(control, "サーバプログラム更新", new ServerUpdatePanel());
			skipBounds = true;
			packWithMinWidth(600);
		}
		@Override
		protected Boolean getOutput() {
			return panel.applyUpdate();
		}
	}
			
}
