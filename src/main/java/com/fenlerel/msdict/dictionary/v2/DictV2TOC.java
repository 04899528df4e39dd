package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.debug.DebugUtils;

/**
 * Cursor over a table-of-contents document tree. m_pCurrentNode is the expanded node (the EBody
 * root or an EListItem item), and its items sit in an EList child-list node that is its last
 * child.
 */
public class DictV2TOC
{
	MSVDocumentNode m_pRootNode;
	MSVDocumentNode m_pCurrentNode;

	public DictV2TOC()
	{
		m_pRootNode = null;
		m_pCurrentNode = null;
	}

	public DictV2TOC(MSVDocumentNode pDocument) 
	{
		m_pRootNode = null;
		m_pCurrentNode = null;
		SetDocument(pDocument);
	}

	private DictV2TOC(
		MSVDocumentNode pRootNode,
		MSVDocumentNode pItem)
	{
		m_pRootNode = pRootNode;
		m_pCurrentNode = pItem;
	}

	// Node types: EBody - root, EText - text, EAnchor - <A> tag, EList - child list,
	// EListItem - <ITEM>
	// Attributes: EAttrHref - href, EAttrName - id

	protected static boolean GetItemArticleData(
		MSVDocumentNode pNode, 
		IntRef pRecordId,
		IntRef pRecordOffset)
	{
		boolean bHasArticleData = false;

		DebugUtils.Assert(pNode != null);
		DebugUtils.Assert(pNode.Type() == MSVDocumentNode.EListItem);
		
		MSVDocumentNode pNodeChild = pNode.FirstChild();
		DebugUtils.Assert(pNodeChild!=null);
		DebugUtils.Assert(pNodeChild.Type() == MSVDocumentNode.EText
				||pNodeChild.Type() == MSVDocumentNode.EAnchor);
		DebugUtils.Assert(pNodeChild.NextSibling()==null
				||pNodeChild.NextSibling().Type() == MSVDocumentNode.EList);
		if (pNodeChild.Type() == MSVDocumentNode.EAnchor)
		{
			String szHref = pNodeChild.Attribute(MSVDocumentNode.EAttrHref);
			if (szHref != null)
			{
				//We expect the link to start with rec://
				DebugUtils.Assert(szHref.startsWith("rec://"));
				
				//There is a hyperlink in szHref. 
				//szHref may be rec://rec_id_offset_id.
				//We wish to fill pRecordId and pRecordOffset with this information
				int nPos = 6;

				//Read the record_id
				pRecordId.value = 0;
				for (; szHref.charAt(nPos)>='0' && szHref.charAt(nPos)<='9'; nPos++)
				{
					pRecordId.value *= 10;
					pRecordId.value += (szHref.charAt(nPos)-'0');
				}

				//skip the separating '_'
				nPos++;
				
				//Read the record_offset
				pRecordOffset.value = 0;
				for (; nPos<szHref.length() && szHref.charAt(nPos)>='0' && szHref.charAt(nPos)<='9'; nPos++)
				{
					pRecordOffset.value *= 10;
					pRecordOffset.value += (szHref.charAt(nPos)-'0');
				}				
				
				bHasArticleData = true;
			}
		}
		
		return bHasArticleData;
	}

	/**
	 * An item's id is the <A> tag's id attribute when present, otherwise the item's text node.
	 */
	protected static String ItemId(MSVDocumentNode pNode)
	{
		//Make sure this is a <ITEM> tag
		DebugUtils.Assert(pNode!= null);
		DebugUtils.Assert(pNode.Type() == MSVDocumentNode.EListItem);

		MSVDocumentNode pNodeChild = pNode.FirstChild();

		//There must be at least one child node
		DebugUtils.Assert(pNodeChild != null);

		//and
		DebugUtils.Assert(pNodeChild.NextSibling()==null
			||pNodeChild.NextSibling().Type() == MSVDocumentNode.EList);

		if (pNodeChild.Type() == MSVDocumentNode.EAnchor)
		{
			//First child starts with an <A> tag
			if (pNodeChild.Attribute(MSVDocumentNode.EAttrName) != null)
			{
				//The <A> tag has ID attribute				
				return pNodeChild.Attribute(MSVDocumentNode.EAttrName);
			}
			//else - The <A> tag has no id
				
			//Skip the <A> tag
			pNodeChild = pNodeChild.FirstChild();
		}

		DebugUtils.Assert(pNodeChild != null);
		DebugUtils.Assert(pNodeChild.Type() == MSVDocumentNode.EText);
		
		//The id is not inside a <A> tag, 
		//or the <A> tag did not have ID attribute.
		//The ID of this item is this text
		return new String(pNodeChild.Text());
	}

	/**
	 * Item text is the text node, looked for inside the <A> tag when the item starts with one.
	 */
	protected static String ItemText(MSVDocumentNode pNode)
	{
		//Make sure this is a <ITEM> tag
		DebugUtils.Assert(pNode!= null);
		DebugUtils.Assert(pNode.Type() == MSVDocumentNode.EListItem);
		
		MSVDocumentNode pNodeChild;

		//Get the first child
		pNodeChild = pNode.FirstChild();
		DebugUtils.Assert(pNodeChild != null);

		//and second and last child
		DebugUtils.Assert(pNodeChild.NextSibling()==null
			||pNodeChild.NextSibling().Type() == MSVDocumentNode.EList);

		if (pNodeChild.Type() == MSVDocumentNode.EAnchor)
		{
			//First child starts with a <A> tag
			//Skip the <A> tag. 
			pNodeChild = pNodeChild.FirstChild();
			//The <A> tag has only its child
			DebugUtils.Assert(pNodeChild != null && pNodeChild.NextSibling() == null);
		}
		
		DebugUtils.Assert(pNodeChild.Type() == MSVDocumentNode.EText);
		return new String(pNodeChild.Text());
	}

	/*
	Operation		Comments
	CanCollapse		Determines if Collapse operation can be performed on this object.
	Collapse		Collapse this object.
	ExpandItem		Expands an item of the currently-expanded object.
	GetArticleData	Returns article information in the current object.
	GetArticleDataById	Returns article information of the item with a given ID.
	GetArticleDataByText	Returns article information of the item with a given text.
	GetChildTOC		Returns a DictV2TOC object to represent a child of the currently - expanded object.
	GetItemArticleData	Gets article information for an item of the currently-expanded object.
	HasAttachedDocument	Determines if the given item of the currently-expanded object has attached article.
	Id				Returns the ID of the currently-expanded object.
	Index			Returns the index of the currently-expanded object among siblings in the expanded tree.
	IsExpandable	Determines if the given item of the currently-expanded object may be expanded.
	ItemAtIndex	(protected) Returns pointer to an item of the curretnly-expanded object.
	ItemCount		Returns the number of items of the currently-expanded object.
	ItemId			Returns the ID of an item of the currently-expanded object.
	ItemText		Returns the text of an item of the currently-expanded object.
	SetDocument		Sets the table of contents to be used with this object.
	Text			Returns the text of the currently - expanded object.
	TextById		Returns the text of the item with a given ID.
	*/
	
	public boolean CanCollapse()
	{
		// Child TOCs share the root, so a child cursor can collapse back up to it.
		return (m_pCurrentNode != m_pRootNode);
	}

	public void Collapse()
	{
		DebugUtils.Assert(m_pCurrentNode!=null);

		//Make sure we are not on the root
		DebugUtils.Assert(m_pCurrentNode.Type() == MSVDocumentNode.EBody
						|| m_pCurrentNode.Type() == MSVDocumentNode.EListItem);
		// Climbs two levels: item, then its parent child list (EList), then the enclosing item or
		// root.
		if (m_pCurrentNode == m_pRootNode) return;

		m_pCurrentNode = m_pCurrentNode.Parent();
		
		DebugUtils.Assert(m_pCurrentNode.Type() == MSVDocumentNode.EList);
		m_pCurrentNode = m_pCurrentNode.Parent();
		
		DebugUtils.Assert(m_pCurrentNode.Type() == MSVDocumentNode.EBody
						|| m_pCurrentNode.Type() == MSVDocumentNode.EListItem);
	}

	public void ExpandItem(int iIndex) 
	{
		DebugUtils.Assert(IsExpandable(iIndex));		
		m_pCurrentNode = ItemAtIndex(iIndex);
	}

	public boolean GetArticleData(
		IntRef pRecordId,
		IntRef pRecordOffset)
	{
		return GetItemArticleData(m_pCurrentNode, pRecordId, pRecordOffset);
	}

	public boolean GetArticleDataById(
		String szId,
		IntRef pRecordId,
		IntRef pRecordOffset)
	{
		//Item not found, no data
		boolean bHasArticleData = false;
		
		if (szId != null)
		{
			//Search the document
			MSVDocumentNode pNodeRoot = m_pRootNode;
			// Scans the whole document in flow order from the root, whatever node is expanded. The
			// first item with an equal id wins.
			while (pNodeRoot != null)
			{
				if (pNodeRoot.Type() == MSVDocumentNode.EListItem)
				{				
					//Get the ID of this item
					String szItemId = ItemId(pNodeRoot);

					//Make sure this item has ID
					if (szItemId != null)
					{
						if (szItemId.compareTo(szId)==0)
						{
							//This is the item we are looking for.
							return GetItemArticleData(pNodeRoot, pRecordId, pRecordOffset);
						}
					}					
				}
				pNodeRoot = pNodeRoot.NextInFlow();
			}			
		}

		return bHasArticleData;
	}

	public boolean GetArticleDataByText(
		String szText,
		IntRef pRecordId,
		IntRef pRecordOffset)
	{
		//Item not found, no data
		boolean bHasArticleData = false;
		
		if (szText != null)
		{
			//Search the document
			MSVDocumentNode pNodeRoot = m_pRootNode;
						
			// Text match is exact and case-sensitive, and the first match in document order wins.
			while (pNodeRoot != null)
			{
				if (pNodeRoot.Type() == MSVDocumentNode.EListItem)
				{				
					//Get the text of this item
					String szItemText = ItemText(pNodeRoot);

					//Make sure this item has text
					if (szItemText != null)
					{	
						if (szItemText.compareTo(szText)==0)
						{
							//This is the item we are looking for.
							return GetItemArticleData(pNodeRoot, pRecordId, pRecordOffset);
						}
					}					
				}
				pNodeRoot = pNodeRoot.NextInFlow();
			}			
		}

		return bHasArticleData;
	}	

	public DictV2TOC GetChildTOC(int iIndex)
	{
		//Make sure the current item has a child list
		DebugUtils.Assert(IsExpandable(iIndex));
		MSVDocumentNode pNewNode = ItemAtIndex(iIndex);
		// The new cursor shares the root, so id and text searches from it still cover the whole
		// document.
		DictV2TOC pChildTOC = new DictV2TOC(m_pRootNode, pNewNode);
		return pChildTOC;
	}

	public boolean GetItemArticleData(
		int iIndex,
		IntRef pRecordId,
		IntRef pRecordOffset)
	{
		return GetItemArticleData(ItemAtIndex(iIndex), pRecordId, pRecordOffset);
	}

	public boolean HasAttachedDocument(int iIndex)
	{
		//If the item has article data, then we have attached section
		MSVDocumentNode pNode = ItemAtIndex(iIndex);
		// Only the return value is needed; the parsed id and offset are discarded.
		IntRef pRecordId = new IntRef();
		IntRef pRecordOffset = new IntRef();
		return GetItemArticleData(pNode, pRecordId, pRecordOffset);
	}

	public String Id()
	{
		return ItemId(m_pCurrentNode);
	}

	public int Index()
	{
		DebugUtils.Assert(m_pCurrentNode != null);
		DebugUtils.Assert(m_pCurrentNode.Type() == MSVDocumentNode.EListItem);
		// The parent is the child-list node, so the index counts the preceding item siblings in
		// that list.
		MSVDocumentNode pNode = m_pCurrentNode.Parent();
		int iIndex = 0;
		if (pNode != null)
		{
			//Count the siblings before the current item
			pNode = pNode.FirstChild();
			while (pNode != m_pCurrentNode)
			{
				iIndex++;
				pNode = pNode.NextSibling();
				DebugUtils.Assert(pNode != null);
			}
		}
		return iIndex;
	}

	public boolean IsExpandable(int iIndex)
	{	
		// An item is expandable only when its last child is a child list (EList).
		return ItemAtIndex(iIndex).LastChild().Type() == MSVDocumentNode.EList;
	}

	protected MSVDocumentNode ItemAtIndex(int iIndex)
	{
		//Make sure we don't ask for item beyond the end of the TOC
		DebugUtils.Assert(iIndex < ItemCount());

		//Make sure the current tag is <TOC> or <ITEM>
		DebugUtils.Assert(m_pCurrentNode.Type() == MSVDocumentNode.EBody
					|| m_pCurrentNode.Type() == MSVDocumentNode.EListItem);
		// Items are the children of the current node's last child. Walking NextSibling iIndex
		// times reaches the requested one.
		MSVDocumentNode pNode = m_pCurrentNode.LastChild().FirstChild();
		for (; iIndex>0; iIndex--)
			pNode = pNode.NextSibling();

		return pNode;
	}

	public int ItemCount()
	{
		int iCount = 0;
		if (m_pCurrentNode != null)
		{
			//Make sure the current tag is <TOC> or <ITEM>
			DebugUtils.Assert(m_pCurrentNode.Type() == MSVDocumentNode.EBody
						|| m_pCurrentNode.Type() == MSVDocumentNode.EListItem);

			//Get the current item's child list 
			MSVDocumentNode pNode = m_pCurrentNode.LastChild();
			DebugUtils.Assert(pNode != null);
			// A node whose last child is not a child list has zero items.
			if (pNode.Type() == MSVDocumentNode.EList)
			{
				//Current item has the list

				//Get the first child
				pNode = pNode.FirstChild();

				//Get the count of the children
				iCount = 0;
				while (pNode != null)
				{
					//Make sure the child is element node <ITEM>
					DebugUtils.Assert(pNode.Type() == MSVDocumentNode.EListItem);
					pNode = pNode.NextSibling();
					iCount++;
				}
			}
		}
		
		return iCount;
	}

	public String ItemId(int iIndex)
	{
		return ItemId(ItemAtIndex(iIndex));
	}

	public String ItemText(int iIndex)
	{
		return ItemText(ItemAtIndex(iIndex));
	}

	public void SetDocument(MSVDocumentNode pNode)
	{	
		// Cleared first so a null document leaves an empty cursor whose ItemCount is 0.
		m_pRootNode = null;
		m_pCurrentNode = null;
		if (pNode != null)
		{
			//Make sure the root node of the Doc is <ROOT>
			DebugUtils.Assert(pNode.Type() == MSVDocumentNode.EBody && pNode.LastChild() != null);
			DebugUtils.Assert(pNode.LastChild() == pNode.FirstChild());
			
			//Make sure the root has children
			DebugUtils.Assert(pNode.LastChild().Type() == MSVDocumentNode.EList);

			m_pCurrentNode = pNode;
			m_pRootNode = pNode;
		}		
	}

	public String Text()
	{
		return ItemText(m_pCurrentNode);
	}

	public String TextById(String szId)
	{
		// Same flow-order id search as GetArticleDataById. It returns null for a null id or no
		// match.
		if (szId != null)
		{
			//Search the document
			MSVDocumentNode pNodeRoot = m_pRootNode;
						
			while (pNodeRoot != null)
			{
				if (pNodeRoot.Type() == MSVDocumentNode.EListItem)
				{				
					//Get the ID of this item
					String szItemId = ItemId(pNodeRoot);

					//Make sure this item has ID
					if (szItemId != null)
					{						
						if (szItemId.compareTo(szId)==0)
						{
							//This is the item we are looking for.
							return ItemText(pNodeRoot);
						}
					}					
				}
				pNodeRoot = pNodeRoot.NextInFlow();
			}			
		}

		return null;
	}
}
