/*
 * Input filter that caps the UTF-8 byte length of the whole text, not its character count, so
 * three-byte characters use up the limit three times as fast as ASCII.
 */
package com.dralanix.fl.app.modules.ble.domain;

import android.text.InputFilter;
import android.text.Spanned;

import java.nio.charset.Charset;

/**
 * 限制名称写到车上的字节数（UTF-8），超出的输入被截掉
 */
public class NameLengthFilter implements InputFilter {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final int maxBytes;

    public NameLengthFilter(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The room left is the limit minus the bytes kept on both sides of the replaced range.
        // With limit 16 and "abcdef" before the cursor, keep is 10.
        int keep = maxBytes - bytes(dest.subSequence(0, dstart)) - bytes(dest.subSequence(dend, dest.length()));
        if (bytes(source.subSequence(start, end)) <= keep) {
            // null tells Android to accept the input unchanged.
            return null;
        }
        int cut = start;
        while (cut < end) {
            // A high surrogate advances two chars so a character outside the BMP, such as an
            // emoji, is never split.
            int next = Character.isHighSurrogate(source.charAt(cut)) && cut + 1 < end ? cut + 2 : cut + 1;
            if (bytes(source.subSequence(start, next)) > keep) {
                break;
            }
            cut = next;
        }
        // Returns the longest prefix that fits, which may be empty. With limit 4, text "ab" and
        // input "你好", keep is 2, while "你" alone needs 3, so nothing is inserted.
        return source.subSequence(start, cut);
    }

    private static int bytes(CharSequence text) {
        return text.toString().getBytes(UTF8).length;
    }
}
