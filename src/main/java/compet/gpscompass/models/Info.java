/*
 * Builds a tree of key/value entries and writes it as styled text into a TextView. A node with
 * children prints its key as an accent-coloured bold heading, then each child in turn, then a
 * blank line. A leaf prints "key: value" with the key in the accent colour. addNode skips null
 * nodes and returns the node itself, so calls can be chained.
 */
package compet.gpscompass.models;

import android.text.Spanned;
import android.widget.TextView;

import com.google.gson.annotations.Expose;

import common.util.TextU;

import compet.gpscompass.other.S;
import compet.gpscompass.other.U;

import java.util.ArrayList;
import java.util.List;

public class Info {

    @Expose public List<Info> list = new ArrayList<>();
    @Expose public String key;
    @Expose public String value;

    public Info() {
    }

    public Info(String key) {
        this.key = key;
    }

    public Info(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public Info addNode(Info node) {
        if (node != null) {
            list.add(node);
        }
        return this;
    }

    public void decorate(TextView view) {
        if (list != null && list.size() > 0) {
            view.append(TextU.getColoredBoldString(key, S.colorAccent));
            view.append("\n");
            for (Info node : list) {
                node.decorate(view);
            }
            view.append("\n");
        } else {
            Spanned spanned = TextU.getColoredString(key + ": ", S.colorAccent);
            // The "key: " prefix is built first but appended only when U.isWhite does not hold for
            // the key. The value and line break are written either way, and a null value shows as
            // empty.
            if (!U.isWhite(key)) {
                view.append(spanned);
            }
            view.append(value == null ? "" : value);
            view.append("\n");
        }
    }
}
