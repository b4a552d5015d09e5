// Thin class under an outside name: image loader, hands on to Picasso.
package com.c.a;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class aa {
    private final Picasso picasso;

    private aa(Picasso picasso) {
        this.picasso = picasso;
    }

    public static aa a(Context context) {
        return new aa(Picasso.with(context));
    }

    public Request a(String url) {
        return new Request(picasso.load(url));
    }

    /** One image request: a placeholder, then into a view or prefetched. */
    public static class Request {
        private final RequestCreator creator;

        Request(RequestCreator creator) {
            this.creator = creator;
        }

        public Request a(int placeholderResId) {
            creator.placeholder(placeholderResId);
            return this;
        }

        public void a(ImageView target) {
            creator.into(target);
        }

        public void b() {
            creator.fetch();
        }
    }
}
