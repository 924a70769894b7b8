/*
 * Registers a control as a copy-only drop target for files and forwards one dropped regular file
 * to the subclass's onFileDropped. The DropAdapter requests a copy when the dragged data is file
 * data. On drop it walks the dropped paths through dropListener, which calls onFileDropped.
 */
package com.cm55.gs.swt.dialog2;

import java.io.File;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Control;

import com.cm55.grid.ImageViewer;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public abstract class FileDropTarget {
	private static final Logger log = LoggerFactory.getLogger(FileDropTarget.class);

	protected Transfer fileTransfer = FileTransfer.getInstance();
	
	protected final ImageViewer.FileDropListener dropListener;
	
	protected abstract void onFileDropped(File file);

	protected class DropAdapter extends DropTargetAdapter {
		public void dragEnter (DropTargetEvent event) {
			if (dropListener == null) return;
			// Requests the copy operation, the only one the target registers, and only for file
			// data.
			if (fileTransfer.isSupportedType(event.currentDataType)) event.detail = DND.DROP_COPY;
		}

		
		public void drop(DropTargetEvent event) {
			if (log.isTraceEnabled()) log.trace("drop " + event.data);
			// FileTransfer supplies the dropped paths as a String array.
			String[] items = (String[])event.data;
			for (String item: items) {
				File file = new File(item);
				// Directories and missing paths are skipped. The loop returns after the first
				// remaining file, so when several files are dropped only one is delivered.
				if (file.isDirectory() || !file.exists()) continue;
				if (dropListener != null) dropListener.onFileDropped(file);
				return;
			}
			return;
		}
	}

	public FileDropTarget(Control control) {
		// Bridges the ImageViewer listener interface to this class's abstract method.
		this.dropListener = new ImageViewer.FileDropListener() {
			@Override public boolean onFileDropped(File file) {
				if (log.isTraceEnabled()) log.trace("acceptDroppedFile " + file);
				FileDropTarget.this.onFileDropped(file);
				return false;
			}
		};
		
		Transfer[] types = new Transfer[] {fileTransfer};
		DropTarget target = new DropTarget(control, DND.DROP_COPY);
		target.setTransfer(types);
		target.addDropListener(new DropAdapter());
	}

}
