/*
 * Parses a compiled Android binary XML stream and serves it through the XmlPullParser and
 * XmlResourceParser interfaces. nextToken reads one chunk header at a time from the
 * DataInputStream. String pool and resource map chunks fill the shared strings and resourceIds
 * arrays, and namespace and unknown chunks are consumed silently. The loop stops at an element
 * start, element end or text chunk, whose pool indices it leaves in fields for the getters to
 * resolve through readPooledString and readPooledResid. namespaceLevel, set through setFeature
 * before parsing starts or through setProperty, decides whether namespace indices are read, and
 * end of stream turns into END_DOCUMENT.
 */
package by4a.reflect;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.util.TypedValue;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParserException;

// XmlResourceParser that reads a compiled (binary) Android XML stream chunk by chunk.
public class XmlBlockParser implements XmlResourceParser {
    // Chunk types as read by readShort(), i.e. with their little-endian bytes swapped.
    private static final int RES_XML_START_NAMESPACE_TYPE = 0x0001;
    private static final int RES_XML_END_NAMESPACE_TYPE = 0x0101;
    private static final int RES_STRING_POOL_TYPE = 0x0100;
    private static final int RES_XML_START_ELEMENT_TYPE = 0x0201;
    private static final int RES_XML_TYPE = 0x0300;
    private static final int RES_XML_END_ELEMENT_TYPE = 0x0301;
    private static final int RES_XML_CDATA_TYPE = 0x0401;
    private static final int RES_XML_RESOURCE_MAP_TYPE = 0x8001;

    /**
     * Standard XmlPullParser feature names accepted by setFeature and getFeature; the property
     * name is specific to this class and carries namespaceLevel.
     */
    private static final String FEATURE_DETECT_ENCODING = "http://xmlpull.org/v1/doc/features.html#detect-encoding";
    private static final String FEATURE_REPORT_NAMESPACE_PREFIXES = "http://xmlpull.org/v1/doc/features.html#report-namespace-prefixes";
    private static final String PROPERTY_XMLBLOCK_NAMESPACE_LEVEL = "XmlBlockParser::nslevel";
    // Value types of the compiled resource format that the SDK's TypedValue does not name.
    private static final int TYPE_DYNAMIC_REFERENCE = 0x07;
    private static final int TYPE_DYNAMIC_ATTRIBUTE = 0x08;

    /**
     * Source of all chunk bytes; every read in nextToken advances it, so each case must consume
     * exactly its chunk for the next header to line up.
     */
    private DataInputStream stream;
    /**
     * May be null, in which case attribute names and namespaces with empty pool strings fall back
     * to index-based text instead of resource lookups.
     */
    private Resources resources;
    /**
     * Incremented on each START_TAG; the matching decrement is deferred through
     * decrementDepthOnNext so an END_TAG reports the same depth as its START_TAG.
     */
    private int depth;
    /**
     * Bit 0 records the report-namespace-prefixes feature; values of 2 and above make element and
     * attribute namespace indices visible, and 4 and above mark namespace processing, under which
     * namespace chunks are consumed in place rather than by the generic skip.
     */
    private int namespaceLevel;
    /**
     * String pool of the last pool chunk, indexed by the string indices stored in nameIndex,
     * namespaceIndex and attributeData.
     */
    private String[] strings;
    /**
     * Resource ids from the resource map chunk; entry i belongs to pool string i, which is how
     * attribute names are tied to resource ids.
     */
    private int[] resourceIds;
    /**
     * Attributes of the current start tag, four ints per attribute; the array is only grown, so it
     * can hold more slots than attributeCount.
     */
    private int[] attributeData;

    /**
     * Set on END_TAG so the depth drop happens at the start of the following nextToken call.
     */
    private boolean decrementDepthOnNext;

    private int event = START_DOCUMENT;
    /**
     * Pool index of the current element name, or of the text for a TEXT event.
     */
    private int nameIndex;
    /**
     * Pool index of the element namespace, or -1 when namespaces are not read.
     */
    private int namespaceIndex;

    /**
     * Line number of the last chunk that carried one.
     */
    private int line;

    /**
     * Attribute count of the last start tag; not reset by later events.
     */
    private int attributeCount;

    /**
     * Takes the stream as given; the InputStream constructor below adds buffering first.
     */
    public XmlBlockParser(DataInputStream _is, Resources res) {
        stream = _is;
        resources = res;
    }

    /**
     * Wraps any stream in a DataInputStream, adding a BufferedInputStream unless one is already
     * present, so the many small reads in nextToken don't each reach the underlying source.
     */
    private static DataInputStream createDataInputStream(InputStream _is) {
        if (_is == null) throw new NullPointerException("_is");

        // make sure it's buffered
        if (!(_is instanceof BufferedInputStream)) _is = new BufferedInputStream(_is);

        return new DataInputStream(_is);
    }

    public XmlBlockParser(InputStream _is, Resources res) {
        this(createDataInputStream(_is), res);
    }

    /**
     * Out-of-range indices or a missing pool yield the index in decimal, e.g. index 7 with no pool
     * gives "7", so the result is never null and is empty only for an empty pooled string.
     */
    public String readPooledString(int index) {
        return strings != null && index >= 0 && index < strings.length ? strings[index] : Integer.toString(index);
    }

    /**
     * Returns 0 when the index has no mapped resource id or no resource map has been read.
     */
    public int readPooledResid(int index) {
        return resourceIds != null && index >= 0 && index < resourceIds.length ? resourceIds[index] : 0;
    }

    /**
     * Slot 1 of an attribute's four-int record holds its name string index.
     */
    private int indexOfAttributeName(int index) {
        return attributeData[index * 4 + 1];
    }

    /**
     * Slot 0 holds the namespace string index, -1 meaning none.
     */
    private int indexOfAttributeNamespace(int index) {
        return attributeData[index * 4 + 0];
    }

    @Override
    public int next() throws XmlPullParserException, IOException {
        // No token types beyond those next reports are produced, so next simply delegates.
        return nextToken();
    }

    @Override
    public int nextToken() throws XmlPullParserException, IOException {
        // Applies the depth drop deferred from the previous END_TAG before reading further.
        if (decrementDepthOnNext) {
            depth--;
            decrementDepthOnNext = false;
        }

        try {
            // consume chunks until one produces an event
            parse:
            while (true) {
                // Only the two type bytes are read here; each case reads the rest of the header.
                // The mask undoes sign extension, e.g. bytes 0x80 0x01 read as -32767 and mask to
                // 0x8001, which matches RES_XML_RESOURCE_MAP_TYPE.
                int bType = stream.readShort() & 0xFFFF;

                boolean skipChunk = false;

                switch (bType) {
                    case RES_XML_START_NAMESPACE_TYPE:
                    case RES_XML_END_NAMESPACE_TYPE: {
                        // Without namespace processing the chunk goes to the generic skip after
                        // the switch, which consumes it without updating line.
                        if (namespaceLevel < 4) {
                            skipChunk = true;
                            break;
                        }
                        stream.readUnsignedShort(); // ignoring ushort headerSize
                        int chunkSize = swapBytes32(stream.readInt());
                        // A 24-byte chunk is the 8-byte header plus line, comment, prefix and uri
                        // ints; those are read and discarded, and any extra bytes are skipped.
                        if (chunkSize >= 24) {
                            line = swapBytes32(stream.readInt());
                            swapBytes32(stream.readInt());
                            swapBytes32(stream.readInt());
                            swapBytes32(stream.readInt());
                            stream.skipBytes(chunkSize - 24);
                        } else {
                            // A shorter chunk has only its header consumed and the remainder
                            // skipped.
                            stream.skipBytes(chunkSize - 8);
                        }
                        break;
                    }
                    case RES_XML_START_ELEMENT_TYPE: {
                        event = START_TAG;
                        // Depth rises before the chunk is read, so getDepth is already the new
                        // element's depth when START_TAG is returned.
                        ++depth;

                        swapBytes16(stream.readUnsignedShort()); // ignoring huShort headerSize
                        // Chunk size counts from the type bytes, so 36 of it are the fixed fields
                        // read through styleIndex below.
                        int chunkSize = swapBytes32(stream.readInt());
                        line = swapBytes32(stream.readInt());
                        // Comment string index, read only to advance the stream.
                        swapBytes32(stream.readInt());

                        // Below level 2 the namespace index is still consumed to keep alignment
                        // but recorded as -1, which getNamespace reports as "".
                        if (namespaceLevel >= 2) {
                            namespaceIndex = swapBytes32(stream.readInt());
                        } else {
                            namespaceIndex = -1;
                            stream.readInt();
                        }
                        nameIndex = swapBytes32(stream.readInt());

                        swapBytes16(stream.readUnsignedShort()); // attributeStart
                        int fixedAttributeSize = swapBytes16(stream.readUnsignedShort());
                        attributeCount = swapBytes16(stream.readUnsignedShort());

                        // idIndex, classIndex, styleIndex
                        swapBytes16(stream.readUnsignedShort());
                        swapBytes16(stream.readUnsignedShort());
                        swapBytes16(stream.readUnsignedShort());

                        // The buffer is reused when it already holds attributeCount records; e.g.
                        // 3 attributes need 12 ints.
                        if (attributeData == null || attributeData.length / 4 < attributeCount) {
                            attributeData = new int[attributeCount * 4];
                        }
                        // The rest of the chunk is read in one block and the attribute records are
                        // taken from its start, straight after the 36 fixed bytes;
                        // fixedAttributeSize steps from one record to the next.
                        byte[] buf = readChunkBody(chunkSize - 36);
                        ByteBuffer bb = ByteBuffer.wrap(buf);
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        for (int i = 0; i < attributeCount; ++i) {
                            // each attribute is kept as four ints in attributeData instead of an object:
                            // namespace index, name index, value data, value type

                            int idx = i * 4;

                            attributeData[idx + 0] = bb.getInt();// attrNameNsSi
                            attributeData[idx + 1] = bb.getInt();// attrNameSi
                            int attrValueStringIndex = bb.getInt();// attrValueSi
                            // A raw value index of -1 means the attribute has no string form, so
                            // the typed value that follows is kept instead.
                            if (attrValueStringIndex == -1) {
                                ((Buffer) bb).position(bb.position() + 3);
                                attributeData[idx + 3] = bb.get();// attr value type
                                attributeData[idx + 2] = bb.getInt();// attr value data

                                ((Buffer) bb).position(bb.position() + fixedAttributeSize - 20);
                            } else {
                                attributeData[idx + 3] = TypedValue.TYPE_STRING;// attr value type
                                attributeData[idx + 2] = attrValueStringIndex;// attr value data

                                ((Buffer) bb).position(bb.position() + fixedAttributeSize - 12);
                            }
                        }
                        // Leaves the read loop with START_TAG; the attributes stay valid until the
                        // next start tag overwrites them.
                        break parse;
                    }
                    case RES_XML_END_ELEMENT_TYPE: {
                        event = END_TAG;
                        // Depth is kept until the next call so the END_TAG reports the element's
                        // own depth.
                        decrementDepthOnNext = true;

                        swapBytes16(stream.readUnsignedShort()); // ignoring huShort headerSize
                        int chunkSize = swapBytes32(stream.readInt());
                        line = swapBytes32(stream.readInt());
                        swapBytes32(stream.readInt());
                        // The namespace index is read here regardless of namespaceLevel.
                        namespaceIndex = swapBytes32(stream.readInt());
                        nameIndex = swapBytes32(stream.readInt());
                        // 24 bytes are the header, line, comment, namespace and name fields
                        // already read.
                        stream.skipBytes(chunkSize - 24);
                        break parse;
                    }
                    case RES_XML_CDATA_TYPE: {
                        event = TEXT;
                        swapBytes16(stream.readUnsignedShort()); // ignoring huShort headerSize
                        int chunkSize = swapBytes32(stream.readInt());
                        line = swapBytes32(stream.readInt());
                        swapBytes32(stream.readInt());
                        // The text's pool index is stored in nameIndex, which getText reads for
                        // TEXT events.
                        nameIndex = swapBytes32(stream.readInt());
                        // The remaining bytes after these 20 hold the typed data of the text and
                        // are skipped.
                        stream.skipBytes(chunkSize - 20);
                        break parse;
                    }
                    case RES_XML_TYPE: {
                        // The document chunk is entered rather than skipped: only its header is
                        // consumed, leaving the stream at the first child chunk.
                        int headerSize = swapBytes16(stream.readUnsignedShort());
                        swapBytes32(stream.readInt());
                        stream.skipBytes(headerSize - 8);
                        break;
                    }
                    case RES_STRING_POOL_TYPE: {
                        int headersize = swapBytes16(stream.readUnsignedShort());
                        int chunksize = swapBytes32(stream.readInt());
                        Log.e("RES_STRING_POOL", "headersize=" + headersize + " chunksize=" + chunksize);
                        // The body excludes the 8-byte chunk header already read, so every
                        // chunk-relative offset is shifted by 8 when used as a buffer position.
                        ByteBuffer b = ByteBuffer.wrap(readChunkBody(chunksize - 8));
                        b.order(ByteOrder.LITTLE_ENDIAN);
                        // StringIndexTable，待处理的字符串数量，接下来数量*4个字节表示每一条字符串的偏移位置
                        int stringcount = b.getInt();
                        // StyleIndexCount，样式的数量，样式和标签样式有关
                        b.getInt();
                        // flags
                        int flags = b.getInt();
                        // offset of the string data from the chunk start
                        int stringsStart = b.getInt();
                        // offset of the style data
                        b.getInt();

                        // each string needs a 4-byte entry in the offset table that follows
                        if (stringcount < 0 || stringcount > b.remaining() / 4) {
                            throw new XmlPullParserException("invalid string count " + stringcount);
                        }

                        // The array is reused when large enough, so a later pool overwrites only
                        // its first stringcount entries.
                        if (strings == null || strings.length < stringcount) {
                            strings = new String[stringcount];
                        }

                        // UTF8_FLAG: strings are stored as UTF-8, otherwise as UTF-16
                        if ((flags & 0x00000100) != 0) {
                            Log.e("stringpool", "stringcount=" + stringcount + " UTF8_FLAG=true");
                            int i = 0;
                            while (true) {
                                // Offsets are relative to the string data, which starts
                                // stringsStart bytes into the chunk; subtracting 8 converts that
                                // to a position in this body.
                                int offset = b.getInt();
                                ((Buffer) b).position(offset + stringsStart - 8);
                                // The character length is not used; only its high bit matters,
                                // marking a second length byte that must be skipped.
                                int declen = b.get();
                                if ((declen & 0x80) != 0) {
                                    b.get();
                                }
                                // The byte length is one byte, or two when the high bit is set:
                                // bytes 0x81 0x05 give (0x01 << 8) | 0x05 = 261.
                                int len = b.get();// enclen
                                if ((len & 0x80) != 0) {
                                    len = (len & 0x7F) << 8 | (b.get() & 0xFF);
                                }

                                Log.e("lens", "declen:" + declen + " enclen:" + len);
                                byte[] byteargs = new byte[len];
                                b.get(byteargs);
                                // Decoded with the platform default charset.
                                strings[i] = new String(byteargs);
                                Log.e("strings", i + " " + strings[i]);

                                // The loop reads one offset and one string per pass, ending after
                                // entry stringcount - 1.
                                if (++i == stringcount)
                                    break;
                                ((Buffer) b).position(i * 4 + 20);// 每个字符串消耗4个字节，所以要跳过i*4
                            }
                        } else {
                            Log.e("stringpool", "stringcount=" + stringcount + " UTF8_FLAG=false");
                            int i = 0;
                            while (true) {
                                int offset = b.getInt();
                                ((Buffer) b).position(offset + stringsStart - 8);
                                // 前面两个字节记录了当前字符串真实的字符长度
                                int len = b.getShort();
                                // A set high bit marks a two-unit length: units 0x8001 0x0002 give
                                // (0x0001 << 16) | 0x0002 = 65538 characters.
                                if ((0x8000 & len) != 0) {
                                    len = ((len & 0x7fff) << 16) | b.getChar();
                                }
                                Log.e("len", "len:" + len);
                                // Each character takes two bytes, so the length is checked against
                                // half the bytes left in the body.
                                if (len < 0 || len > b.remaining() / 2) {
                                    throw new XmlPullParserException("invalid string length " + len);
                                }
                                char[] byteargs = new char[len];
                                // The char view starts at the current position and keeps the
                                // buffer's little-endian order, so characters decode correctly.
                                b.asCharBuffer().get(byteargs);
                                strings[i] = String.valueOf(byteargs);
                                Log.e("strings", i + " " + strings[i]);

                                if (++i == stringcount)
                                    break;
                                ((Buffer) b).position(i * 4 + 20);
                            }
                        }
                        break;
                    }
                    case RES_XML_RESOURCE_MAP_TYPE: {
                        int headerSize = swapBytes16(stream.readUnsignedShort());
                        int chunkSize = swapBytes32(stream.readInt());
                        Log.e("RES_XML_RESOURCE_MAP", "headersize=" + headerSize + " chunksize=" + chunkSize);
                        // Only 8 header bytes have been read so far; the rest of the header is
                        // skipped before the id array.
                        stream.skipBytes(headerSize - 8); // skip the rest of the header
                        ByteBuffer map = ByteBuffer.wrap(readChunkBody(chunkSize - headerSize));
                        map.order(ByteOrder.LITTLE_ENDIAN);
                        // Each resource id is a 4-byte int; e.g. a 24-byte chunk with an 8-byte
                        // header holds 4 ids.
                        int count = map.remaining() / (Integer.SIZE >> 3); // sizeOf(int)
                        // Reused like strings, so only the first count entries reflect this chunk.
                        if (resourceIds == null || resourceIds.length < count) {
                            resourceIds = new int[count];
                        }
                        for (int i = 0; i < count; ++i) {
                            resourceIds[i] = map.getInt();
                        }
                        Log.e("resmap", Arrays.toString(resourceIds));
                        break;
                    }
                    default: {
                        skipChunk = true;
                    }
                }

                // if we don't know whats going on, we skip the chunk, since we always know the chunk size
                if (skipChunk) {
                    // The stream is right after the type bytes, so the header size is skipped and
                    // chunkSize - 8 covers everything after the size field.
                    stream.skipBytes(2); // ignoring ushort headerSize
                    int chunkSize = swapBytes32(stream.readInt());
                    stream.skipBytes(chunkSize - 8);
                }
            }
        } catch (EOFException eof) {
            // EOFException from readShort at a chunk boundary, or from readChunkBody, ends the
            // document; EOFException from other reads is caught here too.
            event = END_DOCUMENT;
        }
        return event;
    }

    @Override
    public int getAttributeCount() {
        // -1 outside a start tag, matching the XmlPullParser contract.
        return event == START_TAG ? attributeCount : -1;
    }

    @Override
    public String getAttributeNamespace(int index) {
        // Below level 2 attribute namespaces are reported as "" even when the record holds an
        // index.
        if (namespaceLevel < 2) return "";
        int ns = indexOfAttributeNamespace(index);
        if (ns == -1) return "";
        String str = readPooledString(ns);
        // A non-empty pooled string wins; because readPooledString falls back to the index text,
        // the fallbacks below are reached only for an empty pooled string.
        if (str.length() > 0) {
            return str;
        }
        if (resources != null) {
            // The resource id comes from the attribute's name index, not its namespace index; its
            // package name forms the namespace URI.
            int rid = readPooledResid(indexOfAttributeName(index));
            if (rid != 0) {
                try {
                    String pkgname = resources.getResourcePackageName(rid);
                    if (pkgname != null && pkgname.length() > 0) {
                        return "http://schemas.android.com/apk/res/" + pkgname;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Reached when the lookup threw or gave no package name.
                return "resid" + rid;
            }
        }
        // Without Resources, or without a mapped id, the namespace index is reported as "idx" plus
        // its number.
        return "idx" + ns;
    }

    @Override
    public String getAttributeName(int index) {
        int nameId = indexOfAttributeName(index);
        // Same fallback order as getAttributeNamespace: pool string, then the entry name of the
        // mapped resource id, then "resid" or "idx" text.
        String str = readPooledString(nameId);
        if (str.length() > 0) {
            return str;
        }
        if (resources != null) {
            int rid = readPooledResid(nameId);
            if (rid != 0) {
                try {
                    String en = resources.getResourceEntryName(rid);
                    if (en != null && en.length() > 0) {
                        return en;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return "resid" + Integer.toString(rid);
            }
        }
        return "idx" + nameId;
    }

    @Override
    public String getAttributeValue(int index) {
        // Reads the record of the last start tag without checking the current event or index
        // range.
        int valueData = attributeData[index * 4 + 2];
        int valueType = attributeData[index * 4 + 3];
        if (valueType == TypedValue.TYPE_STRING) {
            return readPooledString(valueData);
        }
        // dynamic references and attributes are formatted like their static forms
        if (valueType == TYPE_DYNAMIC_REFERENCE) {
            valueType = TypedValue.TYPE_REFERENCE;
        } else if (valueType == TYPE_DYNAMIC_ATTRIBUTE) {
            valueType = TypedValue.TYPE_ATTRIBUTE;
        }
        // Returns null for types it does not format, e.g. type 0 with data 5, which then gives
        // "0:5"; type TYPE_INT_DEC with data 42 gives "42".
        String str = TypedValue.coerceToString(valueType, valueData);
        return str == null ? Integer.toString(valueType) + ":" + Integer.toString(valueData) : str;
    }

    @Override
    public String getAttributeValue(String namespace, String attribute) {
        // With namespaces visible, a null namespace matches attributes whose namespace resolves to
        // ""; the first match by both namespace and name wins.
        if (namespaceLevel >= 2) {
            for (int i = 0; i < attributeCount; i++) {
                if (getAttributeNamespace(i).equals(namespace == null ? "" : namespace) && getAttributeName(i).equals(attribute)) {
                    return getAttributeValue(i);
                }
            }
        } else if (namespace == null) {
            for (int i = 0; i < attributeCount; i++) {
                if (getAttributeName(i).equals(attribute)) return getAttributeValue(i);
            }
        }
        return null;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public String getNamespace() {
        // -1 means namespaces were not read for this start tag, reported as "".
        if (event == START_TAG || event == END_TAG) return namespaceIndex == -1 ? "" : readPooledString(namespaceIndex);
        return null;
    }

    @Override
    public String getName() {
        if (event == START_TAG || event == END_TAG || event == ENTITY_REF) {
            return readPooledString(nameIndex);
        }
        return null;
    }

    @Override
    public String getText() {
        // For TEXT, nameIndex holds the text's pool index.
        return event == TEXT ? readPooledString(nameIndex) : null;
    }

    @Override
    public void close() {
        // Errors from closing are printed rather than thrown.
        try {
            stream.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    public int getLineNumber() {
        return line;
    }

    @Override
    public int getAttributeNameResource(int index) {
        // 0 when the attribute name has no mapped resource id.
        return readPooledResid(indexOfAttributeName(index));
    }

    // Typed attribute getters always return the given default.

    @Override
    public boolean getAttributeBooleanValue(int index, boolean defaultValue) {
        return defaultValue;
    }

    @Override
    public String getAttributePrefix(int pos) {
        return null;
    }

    @Override
    public boolean getAttributeBooleanValue(String namespace, String attribute, boolean defaultValue) {
        return defaultValue;
    }

    @Override
    public float getAttributeFloatValue(int index, float defaultValue) {
        return defaultValue;
    }

    @Override
    public float getAttributeFloatValue(String namespace, String attribute, float defaultValue) {
        return defaultValue;
    }

    @Override
    public int getAttributeIntValue(int index, int defaultValue) {
        return defaultValue;
    }

    @Override
    public int getAttributeIntValue(String namespace, String attribute, int defaultValue) {
        return defaultValue;
    }

    @Override
    public int getAttributeListValue(int index, String[] options, int defaultValue) {
        return defaultValue;
    }

    @Override
    public int getAttributeListValue(String namespace, String attribute, String[] options, int defaultValue) {
        return defaultValue;
    }

    @Override
    public int getAttributeResourceValue(int index, int defaultValue) {
        return defaultValue;
    }

    @Override
    public int getAttributeResourceValue(String namespace, String attribute, int defaultValue) {
        return defaultValue;
    }

    @Override
    public int getAttributeUnsignedIntValue(int index, int defaultValue) {
        return defaultValue;
    }
    @Override
    public int getAttributeUnsignedIntValue(String namespace, String attribute, int defaultValue) {
        return defaultValue;
    }

    @Override
    public void setFeature(String name, boolean value) throws XmlPullParserException {
        // Features can be changed only before the first token; any unknown name, or any change
        // after parsing started, falls through to the exception.
        if (name == null) throw new IllegalArgumentException("_name");
        if (event == START_DOCUMENT) {
            switch (name) {
                case FEATURE_PROCESS_NAMESPACES: {
                    if (value) {
                        if (namespaceLevel < 4) {
                            // Keeps the prefix bit and sets the level to 4 or 5; e.g. level 1
                            // becomes 5 and level 2 becomes 4.
                            namespaceLevel = ((namespaceLevel & 1) | 4);
                        }
                    } else if (namespaceLevel >= 4) {
                        // Turning processing off leaves only the prefix bit, i.e. 0 or 1.
                        namespaceLevel = (namespaceLevel & 1);
                    }
                    return;
                }
                case FEATURE_REPORT_NAMESPACE_PREFIXES: {
                    if (value) {
                        namespaceLevel = (namespaceLevel | 1);
                    } else {
                        // Masking with -2 clears only bit 0, e.g. 5 becomes 4.
                        namespaceLevel = (namespaceLevel & -2);
                    }
                    return;
                }
                case FEATURE_DETECT_ENCODING: {
                    // Accepted without effect.
                    return;
                }
            }
        }
        throw new XmlPullParserException("can't do that");
    }

    @Override
    public boolean getFeature(String name) {
        if (name == null) throw new IllegalArgumentException("_name");
        switch (name) {
            case FEATURE_PROCESS_NAMESPACES: {
                // Reflects namespaceLevel, so a level set through setProperty is also visible
                // here.
                return namespaceLevel >= 4;
            }
            case FEATURE_REPORT_NAMESPACE_PREFIXES: {
                return (namespaceLevel & 1) != 0;
            }
            case FEATURE_DETECT_ENCODING: {
                // Reported as enabled although the parser does no text decoding.
                return true;
            }
        }
        return false;
    }

    @Override
    public void setProperty(String name, Object value) throws XmlPullParserException {
        if (name == null) throw new IllegalArgumentException("_name");
        // Stays -1 when the value is not an Integer, so the range check below rejects it.
        int level = -1;
        switch (name) {
            case PROPERTY_XMLBLOCK_NAMESPACE_LEVEL: {
                if (value instanceof Integer) {
                    level = (Integer) value;
                }
                break;
            }
            default:
                throw new XmlPullParserException("can't do that");
        }
        // Accepted levels are 0 to 5; unlike setFeature there is no check on the current event.
        if (level < 0 || level > 5) {
            throw new IllegalArgumentException("_value");
        }
        namespaceLevel = level;
    }

    @Override
    public Object getProperty(String name) {
        if (name == null) throw new IllegalArgumentException("_name");
        switch (name) {
            case PROPERTY_XMLBLOCK_NAMESPACE_LEVEL: {
                // Boxed into an Integer.
                return namespaceLevel;
            }
        }
        return null;
    }

    @Override
    public void defineEntityReplacementText(String _entityName, String _value) throws XmlPullParserException {
        // not supported
    }

    @Override
    public String getNamespacePrefix(int _namespaceDepth) throws XmlPullParserException {
        return null;
    }

    @Override
    public String getNamespaceUri(int _namespaceDepth) throws XmlPullParserException {
        return null;
    }

    @Override
    public String getPrefix() {
        return null;
    }

    @Override
    public String getNamespace(String prefix) {
        return null;
    }

    @Override
    public String getPositionDescription() {
        return TYPES[event] + " on line " + line;
    }

    @Override
    public int getNamespaceCount(int depth) throws XmlPullParserException {
        return 0;
    }

    @Override
    public int getEventType() throws XmlPullParserException {
        return event;
    }


    @Override
    public void require(int type, String namespace, String name) throws XmlPullParserException, IOException {
        // Null namespace or name arguments skip those checks; only the event type is then
        // compared.
        if (event != type || (namespace != null && !namespace.equals(getNamespace())) || (name != null && !name.equals(getName()))) {
            throw new XmlPullParserException("expected " + TYPES[type] + " does not match " + getPositionDescription());
        }
    }

    @Override
    public String nextText() throws XmlPullParserException, IOException {
        // Returns "" for an element with no text; if a nested start tag follows, the END_TAG check
        // below throws.
        require(START_TAG, null, null);
        String val = "";
        if (next() == TEXT) {
            val = getText();
            // Move to END_TAG
            next();
        }
        require(END_TAG, null, null);
        return val;
    }

    @Override
    public int nextTag() throws XmlPullParserException, IOException {
        int eventType = next();
        // At most one whitespace TEXT is skipped; anything other than a start or end tag then
        // fails require.
        if (eventType == TEXT && isWhitespace()) eventType = next();
        if (eventType != END_TAG) require(START_TAG, null, null);
        return eventType;
    }

    @Override
    public boolean isWhitespace() throws XmlPullParserException {
        String text = getText();
        // Counts tab, line feed, carriage return and space as whitespace; empty text yields true.
        for (int i = 0, len = text.length(); i < len; i++) {
            switch (text.charAt(i)) {
                case 0x0009:
                case 0x000A:
                case 0x000D:
                case ' ':
                    continue;
            }
            return false;
        }
        return true;
    }

    // Only binary input streams are accepted.

    @Override
    @Deprecated
    public void setInput(Reader _reader) throws XmlPullParserException {
        throw new XmlPullParserException("XmlBlockParser does not support text files");
    }

    @Override
    public void setInput(InputStream _stream, String _inputEncoding) throws XmlPullParserException {
        // A non-null encoding means text input and is rejected.
        if (_inputEncoding != null) {
            throw new XmlPullParserException("XmlBlockParser does not support text files");
        }
        // A null stream leaves the current input in place; otherwise only the stream and the event
        // are replaced, while depth, pools and namespaceLevel carry over.
        if (_stream != null) {
            stream = createDataInputStream(_stream);
            event = START_DOCUMENT;
        }
    }

    @Override
    public String getInputEncoding() {
        return null;
    }

    @Override
    public boolean isEmptyElementTag() throws XmlPullParserException {
        return false;
    }

    @Override
    public String getAttributeType(int index) {
        return "CDATA";
    }

    @Override
    public int getIdAttributeResourceValue(int ifNotFound) {
        return ifNotFound;
    }

    @Override
    public int getStyleAttribute() {
        return 0;
    }

    @Override
    public int getColumnNumber() {
        return -1;
    }

    @Override
    public String getClassAttribute() {
        // Looks up an unnamespaced "class" attribute of the last start tag.
        return getAttributeValue(null, "class");
    }

    @Override
    public String getIdAttribute() {
        // Looks up an unnamespaced "id" attribute and returns its value text.
        return getAttributeValue(null, "id");
    }

    @Override
    public boolean isAttributeDefault(int index) {
        return false;
    }

    @Override
    public char[] getTextCharacters(int[] holderForStartAndLength) {
        // The holder array is left untouched.
        return new char[0];
    }

    // Reads the given number of bytes, growing the buffer only as data actually arrives.
    private byte[] readChunkBody(int length) throws IOException, XmlPullParserException {
        // A negative length comes from a chunk size smaller than the bytes already read from it.
        if (length < 0) throw new XmlPullParserException("invalid chunk size " + length);
        // Allocation starts at most 8192 bytes and doubles up to length only as data arrives, e.g.
        // length 20000 grows 8192, 16384, 20000; length 0 returns an empty array without reading.
        byte[] buf = new byte[Math.min(length, 8192)];
        int filled = 0;
        while (filled < length) {
            if (filled == buf.length) {
                buf = Arrays.copyOf(buf, (int) Math.min((long) length, (long) buf.length * 2));
            }
            int n = stream.read(buf, filled, buf.length - filled);
            // End of stream inside a chunk body becomes EOFException, which nextToken turns into
            // END_DOCUMENT.
            if (n < 0) throw new EOFException();
            filled += n;
        }
        return buf;
    }

    // Byte order conversion for the little-endian values read by DataInputStream

    private int swapBytes16(int _v) {
        // Swaps the two low bytes, e.g. 0x0201 becomes 0x0102.
        return (_v & 0xFF) << 8 | (_v & 0xFF00) >> 8;
    }

    private int swapBytes32(int _v) {
        // Reverses all four bytes, e.g. 0x18000000 becomes 24; masking after the shift keeps sign
        // extension from leaking into the low byte.
        return (_v & 0xFF) << 24 | (_v & 0xFF00) << 8 | (_v & 0xFF0000) >> 8 | (_v >> 24 & 0xFF);
    }

}
