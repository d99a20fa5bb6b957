/*
 * Expands quoted resource references in a line of text when the item is clicked. onClick scans the
 * display text for quoted @-references and looks each one up through the Resources given at
 * construction. It formats each resolved value by its TypedValue type and joins it with the text
 * between matches in a new builder. The builder then becomes the display text, and the owner's
 * notifyDataSetChanged is called to show it.
 */
package by4a.reflect.items;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;

import by4a.reflect.Reflect;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlLineItem extends TextItem {
    private static Pattern reffinder=Pattern.compile("(?<=\")@([^\"]*)(?=\")");
    private Resources resources=null;

    public XmlLineItem(Reflect owner, Resources resources) {
        super(owner);
        this.resources=resources;
    }

    public XmlLineItem(Reflect owner, Resources resources, CharSequence display) {
        this(owner, resources);
        this.display=display;
    }

    @Override
    public void onClick() {
        Matcher m=reffinder.matcher(this.display);
        SpannableStringBuilder b=new SpannableStringBuilder();
        // pos marks the end of the last match, and the text from pos to the next match start is
        // copied unchanged.
        int pos=0;
        while (m.find()) {
            b.append(this.display, pos, m.start());
            pos = m.end();

            // v stays null unless a case appends a value; since append returns b itself, a
            // non-null v only signals that something was written.
            SpannableStringBuilder v=null;
            try {
                // Type and package are both null, so group 1 must name the resource fully; an
                // unknown name gives 0, and getValue then throws into the catch below.
                int id=resources.getIdentifier(m.group(1), null, null);
                TypedValue tv=new TypedValue();
                resources.getValue(id, tv, true);

                switch (tv.type) {
                    case TypedValue.TYPE_STRING:
                        // Only real string resources are substituted; any other resource that
                        // resolves to a string keeps its reference text.
                        if ("string".equals(resources.getResourceTypeName(id))) {
                            v=b.append(tv.string);
                        }
                        break;
                    case TypedValue.TYPE_FLOAT:
                        // A BigDecimal built from the float shows its exact binary value, so 0.1f
                        // prints as 0.100000001490116119384765625.
                        v=b.append(new BigDecimal(Float.intBitsToFloat(tv.data)).toPlainString());
                        break;
                    case TypedValue.TYPE_DIMENSION: {
                        // complexToFloat decodes the packed mantissa and radix, and the unit sits
                        // in the low bits, so 16dp prints as 16dip.
                        BigDecimal real=new BigDecimal(TypedValue.complexToFloat(tv.data));
                        int unit=(tv.data >> TypedValue.COMPLEX_UNIT_SHIFT) & TypedValue.COMPLEX_UNIT_MASK;

                        String ureal=real.toPlainString();
                        switch (unit) {
                            case TypedValue.COMPLEX_UNIT_PX:
                                ureal += "px";
                                break;
                            case TypedValue.COMPLEX_UNIT_DIP:
                                ureal += "dip";
                                break;
                            case TypedValue.COMPLEX_UNIT_IN:
                                ureal += "in";
                                break;
                            case TypedValue.COMPLEX_UNIT_PT:
                                ureal += "pt";
                                break;
                            case TypedValue.COMPLEX_UNIT_MM:
                                ureal += "mm";
                                break;
                            case TypedValue.COMPLEX_UNIT_SP:
                                ureal += "sp";
                                break;
                            default:
                                ureal = ureal + "(unit??" + Integer.toString(unit) + ")";
                                break;
                        }

                        v = b.append(ureal);
                        break;
                    }
                    case TypedValue.TYPE_FRACTION: {
                        // Fractions are scaled to percent: 0.5 prints as 50%, or as 50%p when the
                        // unit is relative to the parent.
                        BigDecimal real=new BigDecimal(TypedValue.complexToFloat(tv.data)*100);
                        int unit=(tv.data >> TypedValue.COMPLEX_UNIT_SHIFT) & TypedValue.COMPLEX_UNIT_MASK;

                        String ureal=real.toPlainString();
                        switch (unit) {
                            case TypedValue.COMPLEX_UNIT_FRACTION:
                                ureal += "%";
                                break;
                            case TypedValue.COMPLEX_UNIT_FRACTION_PARENT:
                                ureal += "%p";
                                break;
                            default:
                                ureal = ureal + "(unit??" + Integer.toString(unit) + ")";
                                break;
                        }

                        v = b.append(ureal);
                        break;
                    }
                    case TypedValue.TYPE_INT_DEC:
                        v=b.append(Integer.toString(tv.data));
                        break;
                    case TypedValue.TYPE_INT_HEX:
                        // No 0x prefix is added, and negative values print as eight
                        // two's-complement digits.
                        v=b.append(Integer.toHexString(tv.data));
                        break;
                    case TypedValue.TYPE_INT_BOOLEAN:
                        if ("bool".equals(resources.getResourceTypeName(id))) {
                            // Any nonzero data counts as true.
                            v=b.append(tv.data==0 ? "false" : "true");
                        }
                        break;
                    case TypedValue.TYPE_INT_COLOR_ARGB8: {
                        // Left-padding with zeros and keeping the last eight digits restores
                        // leading zeros, so 0xff0000 gives #00ff0000.
                        String elm="00000000" + Integer.toHexString(tv.data);
                        v=b.append("#" + elm.substring(elm.length()-8));
                        break;
                    }
                    case TypedValue.TYPE_INT_COLOR_RGB8: {
                        // Alpha is masked off, so 0xffff8800 gives #ff8800.
                        String elm="00000000" + Integer.toHexString(tv.data&0xffffff);
                        v=b.append("#" + elm.substring(elm.length()-6));
                        break;
                    }
                    case TypedValue.TYPE_INT_COLOR_ARGB4: {
                        String elm="00000000" + Integer.toHexString(tv.data);
                        elm=elm.substring(elm.length()-8);   // elm.length===8
                        // Keeps every other digit, one per channel, so 0xff112233 prints as #f123.
                        v=b.append("#" + elm.charAt(0) + elm.charAt(2) + elm.charAt(4) + elm.charAt(6));
                        break;
                    }
                    case TypedValue.TYPE_INT_COLOR_RGB4: {
                        String elm="00000000" + Integer.toHexString(tv.data&0xffffff);
                        elm=elm.substring(elm.length()-6);   // elm.length===6
                        // 0xffaabbcc is masked to aabbcc and prints as #abc.
                        v=b.append("#" + elm.charAt(0) + elm.charAt(2) + elm.charAt(4));
                        break;
                    }
                }
            } catch (Throwable t) {
                // Any failure, such as an unknown name, is only logged; v stays null, and the
                // reference is copied back below.
                t.printStackTrace();
            }

            // unresolved references are kept as written
            if (null==v) {
                b.append(m.group());
            }
        }
        // Copies the tail after the last match; with no matches, the whole text is copied.
        b.append(this.display, pos, this.display.length());

        // The expanded text replaces the display, so a later click scans the already expanded
        // text.
        this.display=b;

        this.owner.notifyDataSetChanged();
    }
}
