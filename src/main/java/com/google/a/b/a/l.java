/*
 * Type adapter extending r that uses an optional serializer a and an optional deserializer b. For
 * each direction whose function is missing, it hands the work to a second r obtained from c.a(e,
 * d) and cached in g.
 */
package com.google.a.b.a;

import com.google.a.o;
import com.google.a.r;
import com.google.a.s;

import java.io.IOException;

public final class l<T> extends r<T> {
    private r<T> g;
    private final l<T>.a_2 f = new a_2((byte) 0);
    private final o<T> a;
    private final com.google.a.h<T> b;
    private final com.google.a.e c;
    private final com.google.a.c.a_2<T> d;
    private final s e;

    public l(o<T> serializer, com.google.a.h<T> deserializer, com.google.a.e provider, com.google.a.c.a_2<T> type) {
        super();
        this.a = serializer;
        this.b = deserializer;
        this.c = provider;
        this.d = type;
        // e is always null here, so b() passes null as the first argument of c.a.
        this.e = null;
    }

    @Override
    public final T a(com.google.a.d.a_2 reader) {
        // Without a deserializer, reading falls back to the delegate adapter
        if (this.b == null) {
            return b().a(reader);
        }

        // When j.a(reader) returns a k, reading yields null without calling b.
        if (com.google.a.b.j.a(reader) instanceof com.google.a.k) {
            return null;
        }

        return this.b.a();
    }

    @Override
    public final void a(com.google.a.d.c writer, T value) throws IOException {
        // Without a serializer, writing falls back to the delegate adapter
        if (this.a == null) {
            b().a(writer, value);
        } else if (value == null) {
            // A null value goes to writer.e() instead of the serializer.
            writer.e();
        } else {
            com.google.a.b.j.a(this.a.a(), writer);
        }
    }

    // Looks up the delegate adapter once and caches it
    private r<T> b() {
        r adapter = this.g;
        if (adapter == null) {
            adapter = this.c.a(this.e, this.d);
            this.g = adapter;
        }

        return adapter;
    }

    private final class a_2 {
        private a_2() {
            super();
        }

        a_2(byte marker) {
            this();
        }
    }

}
