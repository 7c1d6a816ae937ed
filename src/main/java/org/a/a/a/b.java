package org.a.a.a;

import org.a.c.d;
import org.a.c.e;
import org.a.c.f;
import org.a.c.g;
import org.a.d.j;
import org.a.d.k;

/**
 * Subclasses supply only i(), j() and a(j). Every other factory returns a fixed default, and both
 * g() and h() return k.POST.
 */
public abstract class b implements a_2 {

    public org.a.c.a_2 a() {
        return new g();
    }

    public org.a.c.b b() {
        return new org.a.c.c();
    }

    public abstract String i();

    public d c() {
        return new e();
    }

    public abstract String a(j requestToken);

    public f d() {
        return new g();
    }

    public org.a.f.e e() {
        return new org.a.f.d();
    }

    public org.a.f.f f() {
        return new org.a.f.g();
    }

    public k g() {
        return k.POST;
    }

    public abstract String j();

    public k h() {
        return k.POST;
    }

    @Override
    public org.a.e.b a(org.a.d.a_2 config) {
        // Passes this object along with the given config.
        return new org.a.e.a_2(this, config);
    }
}
