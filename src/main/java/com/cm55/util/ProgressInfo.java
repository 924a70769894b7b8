/*
 * Tracks the progress of a task split into divisions, with nested children whose progress feeds
 * into their parent through events. The current child's events reach processChildEvent, which
 * rescales child progress into the parent's current division and advances the parent when the
 * child is done. Each node also listens to its own progress and title events and turns them into
 * MessageEvents with the joined title and a rounded percent. ExternalProgress lets outside code
 * drive a 100-division child directly.
 */
package com.cm55.util;

import java.io.Serializable;

/**
 * 時間がかかる処理についての進捗情報およびイベントシステム。
 * <li>作業進捗情報の階層構造を形成する
 */
public class ProgressInfo extends EventBus {
	
	private static final Logger log = LoggerFactory.getLogger(ProgressInfo.class);

	/** タイトル。 */
	protected final String title;
	/** 現在の進捗情報親。 */
	protected ProgressInfo parent;

	/** この進捗が完了するまでに必要な分割数。 */
	private int divisionCount;

	/** 現時点までの完了した分割数。0〜divisionCount-1 */
	protected int completedDivisions;

	/** 現時点での子。 */
	private ProgressInfo child;

	/** true のときは何もしません。 */
	private boolean finished;

	/** 最後に生成したメッセージ */
	private String message = "";

	/** 最後にイベントを行なったときの進捗。 */
	private int lastPercent = 0;

	/**
	 * 単一ステップのroot
	 */
	public ProgressInfo() {
		// A root with one division, so the first inc() finishes it.
		this(null, 1);
	}

	/**
	 * 一定数のdivisionが必要なroot
	 * @param divisionCount
	 */
	public ProgressInfo(int divisionCount) {
		this(null, divisionCount);
		// The shared constructor accepts zero, so it is rejected here, and a root needs at least
		// one division.
		if (divisionCount <= 0) throw new IllegalArgumentException();
	}

	/** 外部進捗定義のための型 */
	public static interface ProgressListener {
		void setProgress(int progress);
	}

	/**
	 * 処理.
	 * @param title 作業の名前。
	 * @param divisionCount 作業が何個のプロセスに分割されるか。
	 */
	private  ProgressInfo(String title, int divisionCount) {
		// Zero is allowed for children and means the child adds no division of its own; see
		// addChild.
		if (divisionCount < 0) throw new IllegalArgumentException();

		this.title = title;
		this.divisionCount = divisionCount;

		// Because the percent is rounded, a MessageEvent goes out only when the whole number
		// changes, so 33.3 and then 33.4 send just one event.
		addListener(ProgressChangedEvent.class, new Object() {
			@EventHandler
			public void processEvent(ProgressChangedEvent e) {
				int newProgress = Math.round(e.progress);
				if (lastPercent!= newProgress) {
					lastPercent = newProgress;
					dispatch(new MessageEvent(ProgressInfo.this, message, lastPercent));
				}
			}
		});

		addListener(TitleEvent.class, new Object() {
			@EventHandler
			public void processEvent(TitleEvent e) {
				if (e.fullTitle == null) return;
				if (e.fullTitle.equals(message)) return;
				message = e.fullTitle;
				dispatch(new MessageEvent(ProgressInfo.this, message, lastPercent));
			}
		});
	}

	/**
	 * 自身と子孫のタイトルを連結します。
	 * @param separator 区切り文字列
	 */
	public String joinTitles(String separator) {
		// Recursive down the chain of current children, skipping null titles; a null-title root
		// with child "load" and grandchild "parse" gives "load/parse" with separator "/".
		String childTitle = null;
		if (child != null) childTitle = child.joinTitles(separator);

		if (title != null && childTitle != null) {
			return title + separator + childTitle;
		} else if (title != null) {
			return title;
		} else if (childTitle != null) {
			return childTitle;
		} else {
			return null;
		}
	}

	/**
	 * この進捗情報の子ノードを定義します。
	 */
	public ProgressInfo addChild(String title, int divisionCount) {
		// Built and linked to this parent even when this node is finished, but attached as the
		// current child only when it is not.
		ProgressInfo newChild = new ProgressInfo(title, divisionCount);
		newChild.parent = this;
		if (!finished) {
			child = newChild;
			child.addWeakListener(ProgressEvent.class, this, "processChildEvent");

			// childが分割を表わさない場合、このdivisionは即doneとする
			if (child.divisionCount==0) {
				// A zero-division child counts this division as done at once, and since inc()
				// clears child, its later events are ignored.
				inc();
			} else {
				// タイトルがあるときは最初に出力する
				if (title != null) child.dispatch(new TitleEvent(child, title));
			}
		}
		return newChild;
	}

	public ExternalProgress addExternalChild() {
		ExternalProgress newChild = new ExternalProgress();
		newChild.parent = this;
		if (!finished) {
			child = newChild;
			child.addWeakListener(ProgressEvent.class, this, "processChildEvent");
		}
		return newChild;
	}

	/**
	 * Walks up through the parents, starting with this node, to the nearest non-null title.
	 */
	public String findTitle() {
		ProgressInfo info = this;
		while (info != null) {
			if (info.title != null) return info.title;
			info = info.parent;
		}
		return null;
	}

	/**
	 * 1分割をinc()します。divisionCountに達した場合，doneになります。
	 */
	public void inc() {
		if (finished) return;
		// The current child is detached first, so any events it sends later no longer move this
		// node.
		if (child != null) {
			child.removeListener(ProgressEvent.class, this);
			child = null;
		}

		++completedDivisions;

		// Example: with 4 divisions, the second inc() reports 50, and the fourth calls done()
		// instead of reporting 100.
		if (completedDivisions >= divisionCount) done();
		else dispatch(new ProgressChangedEvent(this, 100f*completedDivisions / divisionCount));
	}

	public void activity() {
		dispatch(new ActivityEvent(this));
	}

	/**
	 * この進捗情報の処理が終了した。すでにdone状態となっている場合は何もしない。
	 */
	public void done() {
		if (finished) return;
		finished = true; // これ以降のイベントは無効とする。
		dispatch(new DoneEvent(this));
	}

	/**
	 * 終了したかを返します。
	 */
	public boolean isDone() {
		return finished;
	}

	@EventHandler
	public void processChildEvent(ProgressEvent e) {
		if (finished) return; // 既に終了している
		if (e.source != child) {
			return; // 現在の子からのイベントではないので無視する。
		}

		if (e instanceof TitleEvent) {
			String title = ((TitleEvent)e).title;
			dispatch(new TitleEvent(this, title));

		} else if (e instanceof ProgressChangedEvent) {
			float childProgress = ((ProgressChangedEvent)e).progress;
			// The child's 0 to 100 is scaled into one division: with 4 divisions, 1 of them
			// completed and the child at 50, this reports 25 + 12.5 = 37.5.
			dispatch(new ProgressChangedEvent(this, 100f*completedDivisions / divisionCount + childProgress/divisionCount));

		} else if (e instanceof ActivityEvent) {
			dispatch(new ActivityEvent(this));

		} else if (e instanceof DoneEvent) {
			// The title event is built before inc() detaches the child, so its fullTitle is joined
			// while the finished child is still attached.
			String title = findTitle();
			if (title != null) dispatch(new TitleEvent(this, title));

			inc();
		}
	}

	/**
	 * 進捗イベントの基底クラス。
	 */
	public static class ProgressEvent implements Serializable {
		/**
		 * Marked transient, so a serialized event loses its source, and toString then prints "info
		 * null".
		 */
		private final transient ProgressInfo source;
		private ProgressEvent(ProgressInfo source) {
			this.source = source;
		}
		public String toString() {
			if (source == null) return "info null";
			return "info["+source.title+"]";
		}
	}

	/**
	 * Progressの変化分を伝えるイベントです。
	 */
	public static class ProgressChangedEvent extends ProgressEvent {
		public final float progress;
		private ProgressChangedEvent(ProgressInfo source, float progress) {
			super(source);
			this.progress = progress;
		}
		public String toString() {
			return super.toString()+", progress:"+progress;
		}

	}

	public static class TitleEvent extends ProgressEvent {
		/** 該当するprogressinfoのタイトル */
		public final String title;
		/** 該当するprogressinfoのフルタイトル */
		public final String fullTitle;
		private TitleEvent(ProgressInfo source, String title) {
			super(source);
			this.title = title;
			// Joined at construction time from the source down through its current children, using
			// a full-width separator.
			fullTitle = source.joinTitles("＞");
		}
		public String toString() {
			return super.toString()+", title:"+title;
		}
	}

	/**
	 * 処理中イベントです。
	 * 何か処理が行われているが、どこまで進んでいるか示せないときに発行します。
	 */
	public static class ActivityEvent extends ProgressEvent {
		private ActivityEvent(ProgressInfo source) {
			super(source);
		}
		public String toString() {
			return super.toString()+", activity";
		}

	}

	/**
	 * 処理終了イベントです。
	 */
	public static class DoneEvent extends ProgressEvent {
		private DoneEvent(ProgressInfo source) {
			super(source);
		}
		public String toString() {
			return super.toString()+",  done";
		}

	}

	/** 進捗メッセージと進捗率を伝えるイベント */
	public static class MessageEvent extends ProgressEvent {
		public final String message;

		public final int percent;

		private MessageEvent(ProgressInfo source, String message, int percent) {
			super(source);
			this.message = message;
			this.percent = percent;
		}
		public String toString() {
			return super.toString()+", "+message+", "+percent;
		}
	}

	public static class ProgressException extends RuntimeException {
	}

	public static class ProgressLogger {
		private int lastPercent;
		public ProgressLogger(ProgressInfo info) {
			attach(info, "", "");
		}
		public ProgressLogger(ProgressInfo info, final String pred, final String succ) {
			attach(info, pred, succ);
		}
		private void attach(final ProgressInfo info, final String pred, final String succ) {
			info.addListener(ProgressChangedEvent.class, new Object() {
				@EventHandler
				public void processEvent(ProgressChangedEvent e) {
					int newProgress = Math.round(e.progress);
					if (newProgress != lastPercent) {
						lastPercent = newProgress;
						System.out.println(pred + lastPercent + succ);
					}
				}
			});
		}
	}


	public static class ExternalProgress extends ProgressInfo {

	  private String lastMessage = "";
		private ExternalProgress() {
			// A non-null empty title, so joinTitles keeps it as an empty segment; with 100
			// divisions, each inc() adds one percent.
			super("",100);
		}
		public void set(String message, int percent) {
			// Values above 100 are capped, and lower or repeated values do nothing; set(m, 30)
			// after 10 calls inc() twenty times.
			percent = Math.min(100,percent);

			if (message != null && !lastMessage.equals(message) ){
				lastMessage = message;
				dispatch(new TitleEvent(this, message));
			}

			while (completedDivisions < percent) inc();
		}

	}


}
