/*
 * Builds and walks a tree of document nodes: each node has a type code, optional text, an optional
 * style and an attribute array, and links to its parent, first and last child and both siblings.
 * AppendChild and AppendSibling build the tree; NextInFlow and PrevInFlow walk it in document
 * order. CalcDocumentOffset sums ContentLength along that walk. GetMergedStyle resolves a node's
 * effective style from its own style plus its ancestors' through MergeStyle, and text nodes use
 * their parent's style. FreeMSVDocumentNode detaches a node and tears down its subtree.
 */
package com.fenlerel.asnView;

import com.fenlerel.debug.DebugUtils;

public class MSVDocumentNode {
    /**
     * Type codes index the table in GetElementName; EText and EHiddenBreak map to null there, and
     * EUnknown (26) lies past the table's end, so it also yields null.
     */
    public static final int EBody = 0;
    public static final int EText = 1;
    public static final int EParagraph = 2;
    public static final int EInlineFormat = 3;
    public static final int ETable = 4;
    public static final int ETableRow = 5;
    public static final int ETableCell = 6;
    public static final int EAnchor = 7;
    public static final int EList = 8;
    public static final int EListItem = 9;
    public static final int ELineBreak = 10;
    public static final int EHiddenBreak = 11;
    public static final int EDiv = 12;
    public static final int EImage = 13;
    public static final int EH1 = 14;
    public static final int EH2 = 15;
    public static final int EH3 = 16;
    public static final int EH4 = 17;
    public static final int EH5 = 18;
    public static final int EH6 = 19;
    public static final int EStrong = 20;
    public static final int EEm = 21;
    public static final int EBold = 22;
    public static final int EItalic = 23;
    public static final int ESup = 24;
    public static final int ESub = 25;
    public static final int EUnknown = 26;

    /**
     * Indices into the attributes array, which is sized EAttrCount.
     */
    public static final int EAttrClass = 0;
    public static final int EAttrHref = 1;
    public static final int EAttrName = 2;
    public static final int EAttrLanguage = 3;
    public static final int EAttrSrc = 4;
    public static final int EAttrCount = 5;

    /**
     * Stays null until the first non-null SetAttribute; indexed by the EAttr constants.
     */
    String[] attributes;
    /**
     * Always exactly as long as the text; AppendText grows it by copying into a new array.
     */
    protected char[] m_arrText;
    /**
     * m_pFirstChild and m_pLastChild are both null for a childless node and are updated together
     * by the append and free methods.
     */
    protected MSVDocumentNode m_pFirstChild;
    protected MSVDocumentNode m_pLastChild;
    protected MSVDocumentNode m_pNextSibling;
    protected MSVDocumentNode m_pParent;
    protected MSVDocumentNode m_pPrevSibling;
    protected MSVStyle m_pStyle;
    protected int m_Type;

    public static MSVDocumentNode Create(int type) {
        return new MSVDocumentNode(type);
    }

    public static String GetElementName(int type) {
        // Indexed directly by type, e.g. ETable (4) gives "table"; a negative type would throw
        // rather than return null.
        String[] strArr = new String[]{"body", null, "p", "span", "table", "tr", "td", "a", "ul", "li", "br", null, "div", "img", "h1", "h2", "h3", "h4", "h5", "h6", "strong", "em", "b", "i", "sup", "sub"};
        if (type < strArr.length) {
            return strArr[type];
        }
        return null;
    }

    protected MSVDocumentNode(int type) {
        this.m_Type = type;
    }

    public MSVDocumentNode AppendChild(int type) {
        return AppendChild(Create(type));
    }

    public MSVDocumentNode AppendChild(MSVDocumentNode child) {
        // The child must be detached, but this is only asserted, so a still-linked child would
        // leave its old siblings pointing at it.
        DebugUtils.Assert(child.Parent() == null);
        // The child becomes the new last child, so its previous sibling is the old last child, or
        // null when the list was empty.
        child.m_pPrevSibling = this.m_pLastChild;
        child.m_pParent = this;
        if (this.m_pFirstChild == null) {
            this.m_pLastChild = child;
            this.m_pFirstChild = child;
        } else {
            this.m_pLastChild.m_pNextSibling = child;
            this.m_pLastChild = child;
        }
        return child;
    }

    public MSVDocumentNode AppendSibling(int type) {
        DebugUtils.Assert(this.m_pParent != null);
        // Inserts directly after this node rather than at the end of the parent's list; the
        // parent's last child only changes when this node was last.
        MSVDocumentNode ret = new MSVDocumentNode(type);
        ret.m_pParent = this.m_pParent;
        ret.m_pPrevSibling = this;
        ret.m_pNextSibling = this.m_pNextSibling;
        this.m_pNextSibling = ret;
        if (ret.m_pNextSibling == null) {
            this.m_pParent.m_pLastChild = ret;
        } else {
            ret.m_pNextSibling.m_pPrevSibling = ret;
        }
        return ret;
    }

    public void AppendText(String pStr) {
        AppendText(pStr, pStr.length());
    }

    public void AppendText(String pStr, int textLength) {
        if (this.m_arrText == null) {
            SetText(pStr, textLength);
            return;
        }
        int olen = this.m_arrText.length;
        // Each append reallocates, e.g. existing "ab" plus "cd" with length 2 gives a new 4-char
        // array "abcd".
        char[] temp = new char[(olen + textLength)];
        System.arraycopy(this.m_arrText, 0, temp, 0, olen);
        // textLength must not exceed pStr.length(), or getChars throws.
        pStr.getChars(0, textLength, temp, olen);
        this.m_arrText = temp;
    }

    public String Attribute(int type) {
        if (this.attributes != null) {
            // type must be in 0..EAttrCount-1 once the array exists.
            return this.attributes[type];
        }
        return null;
    }

    public int CalcDocumentOffset() {
        // Climbs to the root, then walks forward in document order, summing lengths until it
        // reaches this node, so this node's own content is excluded. Example: body with text
        // "abc", a br, then a text node gives that last text an offset of 3 + 1 = 4.
        MSVDocumentNode node = this;
        while (node.Parent() != null) {
            node = node.Parent();
        }
        int offset = 0;
        while (node != this) {
            offset += node.ContentLength();
            node = node.NextInFlow();
        }
        return offset;
    }

    /**
     * Container types return 0, so only text, breaks and images take up positions in the offset
     * count.
     */
    public int ContentLength() {
        if (Type() == EText) {
            return this.m_arrText != null ? this.m_arrText.length : 0;
        }
        if (Type() == ELineBreak || Type() == EHiddenBreak) {
            return 1;
        }
        if (Type() == EImage) {
            return 1;
        }
        return 0;
    }

    public String ExtractText(int start, int length) {
        DebugUtils.Assert(this.m_Type == EText);
        int n = this.m_arrText.length;
        // start == n falls through and yields an empty string with length clamped to 0; a negative
        // start throws.
        if (start > n) {
            return "";
        }
        if (length > n - start) {
            length = n - start;
        }
        return new String(this.m_arrText, start, length);
    }

    public MSVDocumentNode FirstChild() {
        return this.m_pFirstChild;
    }

    public void FreeMSVDocumentNode() {
        this.m_arrText = null;
        this.m_pStyle = null;
        // The node is unlinked from its parent and siblings first, so the teardown below can't
        // reach outside this subtree.
        if (PrevSibling() != null) {
            PrevSibling().m_pNextSibling = NextSibling();
        } else if (Parent() != null) {
            Parent().m_pFirstChild = NextSibling();
        }
        if (NextSibling() != null) {
            NextSibling().m_pPrevSibling = PrevSibling();
        } else if (Parent() != null) {
            Parent().m_pLastChild = PrevSibling();
        }
        // Frees descendants bottom-up without deep recursion. It goes down first children until
        // the first child is a leaf, then frees that leaf, which unlinks it and moves the parent's
        // first child on. A node left childless sends p back to its parent, and the loop ends once
        // this node has no children.
        MSVDocumentNode p = this;
        while (true) {
            if (p.FirstChild() == null) {
                if (p == this) {
                    break;
                }
                p = p.Parent();
            } else {
                while (p.FirstChild().FirstChild() != null) {
                    p = p.FirstChild();
                }
                p.FirstChild().FreeMSVDocumentNode();
            }
        }
        // Clearing the links leaves the node detached, so Parent() is null and AppendChild's
        // assertion would accept it again.
        this.m_pLastChild = null;
        this.m_pFirstChild = null;
        this.m_pPrevSibling = null;
        this.m_pNextSibling = null;
        this.m_pParent = null;
    }

    public String GetElementName() {
        return GetElementName(Type());
    }

    public void GetMergedStyle(MSVStyle ret, int attrMask) {
        MSVDocumentNode p = this;
        // Text nodes never hold a style, so the parent's style stands in; a parentless text node
        // leaves ret unchanged.
        if (Type() == EText) {
            DebugUtils.Assert(this.m_pStyle == null);
            p = p.Parent();
            if (p == null) {
                return;
            }
        }
        // Only mergeable bits are then filled in from ancestors; with no own style, ret keeps
        // whatever the caller put in it before merging.
        if (p.GetStyle() != null) {
            ret.Set(p.GetStyle());
        }
        if (p.Parent() != null) {
            p.Parent().MergeStyle(ret, attrMask & MSVStyle.EFlgMergable);
        }
    }

    public MSVStyle GetStyle() {
        // Invariant: text nodes never carry a style.
        DebugUtils.Assert(this.m_Type != EText || this.m_pStyle == null);
        return this.m_pStyle;
    }

    public String InheritedAttribute(int type) {
        // Returns the value from the nearest non-text node, starting with this one and moving up
        // through its ancestors, that has the attribute set.
        MSVDocumentNode node = this;
        do {
            if (node.Type() != EText) {
                String attr = node.Attribute(type);
                if (attr != null) {
                    return attr;
                }
            }
            node = node.Parent();
        } while (node != null);
        return null;
    }

    public boolean IsLink() {
        // True when this node or any ancestor is an anchor with an href.
        MSVDocumentNode node = this;
        while (node != null) {
            if (node.Type() == EAnchor && node.Attribute(EAttrHref) != null) {
                return true;
            }
            node = node.Parent();
        }
        return false;
    }

    public boolean IsWordBreak() {
        // Inline-level types do not break words; every other type, including breaks, blocks and
        // images, does.
        switch (Type()) {
            case EText:
            case EInlineFormat:
            case EAnchor:
            case EUnknown:
                return false;
            default:
                return true;
        }
    }

    public MSVDocumentNode LastChild() {
        return this.m_pLastChild;
    }

    /**
     * Walks from this node up to the root and returns as soon as every requested bit is set in
     * ret. Only bits in EFlgMergable are looked at.
     */
    protected void MergeStyle(MSVStyle ret, int attrMask) {
        MSVDocumentNode n = this;
        if ((attrMask & MSVStyle.EFlgMergable) != 0) {
            // Accumulates relative size steps found on the way up, so they are applied to the
            // first absolute size inherited.
            int sizeDelta = 0;
            do {
                // smaller and larger are relative steps down/up applied to an inherited size
                if ((ret.mask & attrMask & MSVStyle.EFlgFontSize) != 0) {
                    // Clearing the flag makes an ancestor's font size merge in on a later pass.
                    // Example: this node says smaller and its parent sets an absolute size S,
                    // giving sizeDelta -1 and a final size of S - 1.
                    if (ret.fontSize == MSVStyle.ESizeSmaller) {
                        sizeDelta--;
                        ret.mask &= ~MSVStyle.EFlgFontSize;
                    } else if (ret.fontSize == MSVStyle.ESizeLarger) {
                        sizeDelta++;
                        ret.mask &= ~MSVStyle.EFlgFontSize;
                    }
                }
                // The check runs before merging n, so a fully satisfied ret stops at once without
                // touching this node's style.
                if ((ret.mask & attrMask) == attrMask) {
                    break;
                }
                if (n.GetStyle() != null) {
                    ret.MergeWith(n.GetStyle(), attrMask);
                }
                n = n.Parent();
            } while (n != null);
            if (sizeDelta != 0) {
                // Sizes are compared as ordered ints, and the adjusted size is clamped to the
                // range ESizeSuperSmall..ESizeXXLarge.
                if (ret.fontSize + sizeDelta < MSVStyle.ESizeSuperSmall) {
                    ret.fontSize = MSVStyle.ESizeSuperSmall;
                } else if (ret.fontSize + sizeDelta > MSVStyle.ESizeXXLarge) {
                    ret.fontSize = MSVStyle.ESizeXXLarge;
                } else {
                    ret.fontSize += sizeDelta;
                }
                DebugUtils.Assert((ret.mask & MSVStyle.EFlgFontSize) != 0);
            }
        }
    }

    /**
     * Pre-order traversal: the first child if there is one, else the next sibling of the nearest
     * node, from this one up, that has one. It returns null after the last node.
     */
    public MSVDocumentNode NextInFlow() {
        if (FirstChild() != null) {
            return FirstChild();
        }
        MSVDocumentNode node = this;
        while (node != null) {
            if (node.NextSibling() != null) {
                return node.NextSibling();
            }
            node = node.Parent();
        }
        return node;
    }

    public MSVDocumentNode NextSibling() {
        return this.m_pNextSibling;
    }

    public MSVDocumentNode Parent() {
        return this.m_pParent;
    }

    /**
     * Reverse pre-order: the deepest last descendant of the previous sibling, else the parent; it
     * returns null at the root.
     */
    public MSVDocumentNode PrevInFlow() {
        MSVDocumentNode n;
        if (PrevSibling() != null) {
            n = PrevSibling();
            while (n.LastChild() != null) {
                n = n.LastChild();
            }
        } else {
            n = Parent();
        }
        return n;
    }

    public MSVDocumentNode PrevSibling() {
        return this.m_pPrevSibling;
    }

    public void RemoveAttribute(int type) {
        SetAttribute(type, null);
    }

    public void SetAttribute(int type, String value) {
        // Removing an attribute from a node without an array allocates nothing.
        if (value != null || this.attributes != null) {
            if (this.attributes == null) {
                this.attributes = new String[EAttrCount];
            }
            if (value != null) {
                this.attributes[type] = value;
            } else {
                this.attributes[type] = null;
            }
        }
    }

    public void SetStyle(MSVStyle style) {
        DebugUtils.Assert(this.m_Type != EText);
        this.m_pStyle = style;
    }

    public void SetText(String pStr) {
        DebugUtils.Assert(this.m_Type == EText);
        SetText(pStr, pStr.length());
    }

    public void SetText(String pStr, int textLength) {
        DebugUtils.Assert(this.m_Type == EText);
        // Replaces any earlier text with an exactly sized copy of the first textLength chars.
        this.m_arrText = new char[textLength];
        pStr.getChars(0, textLength, this.m_arrText, 0);
    }

    public char[] Text() {
        // Returns the node's own array, so callers' writes change the node's text.
        return this.m_arrText;
    }

    public int Type() {
        return this.m_Type;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        String sEName = GetElementName();
        if (sEName != null) {
            result.append('<');
            result.append(GetElementName());
            result.append('>');
        }
        // Children are printed before this node's own text, and nameless types such as text nodes
        // add no tags.
        for (MSVDocumentNode n = FirstChild(); n != null; n = n.NextSibling()) {
            result.append(n.toString());
        }
        if (this.m_arrText != null && this.m_arrText.length > 0) {
            result.append(this.m_arrText);
        }
        if (sEName != null) {
            result.append("</");
            result.append(GetElementName());
            result.append('>');
        }
        return result.toString();
    }
}
