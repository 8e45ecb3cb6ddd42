/*
 * Captures a download item's scalar state so it can be put back later: the constructor copies by
 * reflection each public instance field of primitive or String type, plus the done counter and a
 * copy of each segment, and restore writes them all back onto an item. Segments are copied under
 * the item's segs lock in both directions, and restore copies again so one snapshot can be
 * restored more than once.
 */
package com.privonex.ucturbo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Snapshot of an item's public primitive/String fields, done counter and segments.
final class StreamRowState {
    final Map<Field, Object> values = new LinkedHashMap<>();
    final List<DlCore.Seg> segments = new ArrayList<>();
    final long done;

    StreamRowState(DlCore.Item item) {
        done = item.done.get();
        try {
            // getFields returns public fields only, inherited ones included; statics and object
            // fields other than String are skipped, so references stay with the item.
            for (Field field : DlCore.Item.class.getFields()) {
                Class<?> type = field.getType();
                if (Modifier.isStatic(field.getModifiers())
                        || !(type.isPrimitive() || type == String.class))
                    continue;
                values.put(field, field.get(item));
            }
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
        synchronized (item.segs) {
            for (DlCore.Seg s : item.segs) {
                DlCore.Seg copy = new DlCore.Seg(s.start, s.end);
                copy.pos = s.pos; copy.active = s.active; copy.finished = s.finished;
                segments.add(copy);
            }
        }
    }

    void restore(DlCore.Item item) {
        try {
            for (Map.Entry<Field, Object> entry : values.entrySet())
                entry.getKey().set(item, entry.getValue());
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
        item.done.set(done);
        synchronized (item.segs) {
            item.segs.clear();
            for (DlCore.Seg s : segments) {
                DlCore.Seg copy = new DlCore.Seg(s.start, s.end);
                copy.pos = s.pos; copy.active = s.active; copy.finished = s.finished;
                item.segs.add(copy);
            }
        }
    }
}
