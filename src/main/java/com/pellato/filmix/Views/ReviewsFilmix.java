/*
 * Reuses CommentsFilmix's loading and parsing for reviews. Its constructor swaps the layout, list,
 * title and entry-marker fields before onCreate reads them.
 */
package com.pellato.filmix.Views;

import ru.talrolor.kino.hd.R;

/**
 * The reviews of a film page ("u": the page's reviews link, "t": the film title), shown like
 * the comments.
 */
public class ReviewsFilmix extends CommentsFilmix {
    public ReviewsFilmix() {
        LAYOUT = R.layout.activity_reviews_filmix;
        LIST = R.id.filmix_reviews_list;
        TITLE = R.string.reviews_title;
        ITEM = "<div class=\"review-item\"";
    }
}
