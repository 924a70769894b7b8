/*
 * Base for application windows that are opened through FrameHolder objects, each caching one frame
 * and creating it on demand. Every holder adds itself to a static list when constructed.
 * canAllClose and closeAll walk that list to ask, and then close, all open frames. init stores the
 * Display and RMIClient shared by all frames.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.gs.intf.RMIClient;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Display;

import com.cm55.util.EventBus;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * ウインドウフレームの基底クラス。
 */
public abstract  class WindowFrame<P> extends EventBus {
	private static final Logger log = LoggerFactory.getLogger(WindowFrame.class);

	public static class FrameEvent {
		public final WindowFrame<?> frame;
		public FrameEvent(WindowFrame<?> frame) {
			this.frame = frame;
		}
	}
	
	/**
	 * Holders are added here and never removed.
	 */
	private static ArrayList<FrameHolder<?>>all = new ArrayList<>();
	
	protected static Display display;

	protected static RMIClient rmiClient;
	
	protected abstract boolean canClose();
	
	protected abstract void close();

	protected abstract void activate();

	/** frameが作成されているすべてのholderが閉じても良い場合にtrue */
	public static boolean canAllClose() {
		if (log.isTraceEnabled()) log.trace("checkCanClose");
		for (FrameHolder<?> holder: all) {
			if (holder.frame == null) continue;
			// A single frame refusing makes the whole answer false. Holders without a frame are
			// skipped.
			if (!holder.frame.canClose()) return false;
		}
		return true;
	}
	
	public static void closeAll() {
		if (log.isTraceEnabled()) log.trace("doOnClose");
		for (FrameHolder<?> holder: all) {
			if (holder.frame == null) continue;
			holder.frame.close();
		}
	}

	public abstract static class FrameHolder<T extends WindowFrame<?>> {
		
		protected T frame;
		
		public FrameHolder() {
			if (log.isTraceEnabled()) log.trace("Holder()");
			all.add(this);
		}
		
		protected abstract T createFrame();
		
		public T getFrame() {
			return frame;
		}
		
		public T showFrame() {
			if (log.isTraceEnabled()) log.trace("Holder.showFrame");
			// An existing frame is brought forward and reused rather than created again.
			if (frame != null) {
				frame.activate();
				return frame;
			}

			frame = createFrame();
			// createFrame may return null. The holder then stays empty and the next call tries
			// again.
			if (frame == null) return null;
			
			frame.addWeakListener(WindowFrame.FrameEvent.class, this, "frameClosing");
			
			return frame;
		}

		public T ensureFrame() {
			if (log.isTraceEnabled()) log.trace("Holder.ensureFrame");
			// Unlike showFrame, returns an existing frame without activating it.
			if (frame != null) return frame;
			return showFrame();
		}
		
		@EventHandler protected void frameClosing(FrameEvent e) {
			if (log.isTraceEnabled()) log.trace("Holder.frameClosing");
			// Clearing the reference makes the next showFrame create a fresh frame.
			frame = null;
		}
	}
	
	public static void init(Display _display, RMIClient _database) {
		// Meant to be called once; with assertions on, a second call fails.
		assert display == null && rmiClient == null;
		display = _display;
		rmiClient = _database;
	}
}
