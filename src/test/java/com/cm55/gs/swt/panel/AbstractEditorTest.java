/*
 * The editor base the record screens stand on: a loaded record reaches every name the editors
 * read it by and the display hooks, a cleared one skips populateFields, and saving reaches the
 * editor's own save under whichever name it wrote it.
 */
package com.cm55.gs.swt.panel;

import static org.junit.Assert.*;

import com.cm55.gs.orm.Record;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AbstractEditorTest {

  static class Editor extends AbstractEditor<Record> {
    List<String> calls = new ArrayList<>();
    Editor() { super(Record.class, true); }
    @Override protected void populateFields() { calls.add("populate " + targetRecord.f_id); }
    @Override protected void loadEntity() { calls.add("entity " + (entity == null ? null : entity.f_id)); }
    @Override public EditorResult write() { return new SaveResult(record.f_id + 1); }
  }

  @Test
  public void loadShowsTheRecordAndSaveReachesTheEditor() {
    Editor editor = new Editor();
    Record rec = new Record();
    rec.f_id = 7L;
    assertTrue(editor.load(rec));
    assertSame(rec, editor.target);
    assertEquals(8L, (long)editor.save().id);

    editor.load(null);
    assertEquals(List.of("populate 7", "entity 7", "entity null"), editor.calls);
    assertNull(editor.getRecord());
  }
}
