/*
 * Converts XML messages from the chat server into entity objects and also reads small file and
 * voice message bodies. A message has a root holding an H head and a B body, and every value sits
 * in an F element whose n attribute names the field. domParser builds a DOM tree, reads the head,
 * then parseBody and parseMultiLine pick a list builder from the BUSINESS value. parserXml walks
 * the same text with a pull parser and keeps one open record per record type, opened when an L
 * starts and appended when it ends. No state is shared between calls.
 */
package com.ixmelor.smartfront.chat.util;

import android.util.Xml;

import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.chat.messagebody.NormalFileMessageBody;
import com.ixmelor.smartfront.chat.messagebody.VoiceMessageBody;
import com.ixmelor.smartfront.chat.smack.AddFriendResult;
import com.ixmelor.smartfront.chat.smack.ChatClub;
import com.ixmelor.smartfront.chat.smack.ChatFile;
import com.ixmelor.smartfront.chat.smack.ChatHistoryMsg;
import com.ixmelor.smartfront.chat.smack.ChatMsgCount;
import com.ixmelor.smartfront.chat.smack.ChatUserInfo;
import com.ixmelor.smartfront.chat.smack.ClubUser;
import com.ixmelor.smartfront.chat.smack.DiskFile;
import com.ixmelor.smartfront.chat.smack.IMRecEntity;
import com.ixmelor.smartfront.chat.smack.UserConfig;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.contact.FriendEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Only static methods are declared, so nothing needs an instance and each call builds its own
 * parser and result.
 */
public abstract class ChatRecXmlParser {
	/**
	 * Head field keys. They are compared with case-sensitive equals against the n attribute of
	 * each F element.
	 */
	private static final String BUSINESS = "BUSINESS";
	private static final String SOURCE = "SOURCE";
	private static final String SESSIONID = "SESSIONID";
	private static final String INDEX = "INDEX";
	private static final String USERID = "USERID";
	
	/**
	 * Keys for a sent message's fields, read from the body's first S element.
	 */
	private static final String CONTENT = "CONTENT";
	private static final String CONTENTTYPE = "CONTENTTYPE";
	private static final String MESSAGEID = "MESSAGEID";
	private static final String SENDDATE = "SENDDATE";
	private static final String LOGTYPE = "LOGTYPE";
	private static final String SENDNAME="SENDNAME";
	
	/**
	 * Reply keys. The same key can feed a different target depending on the business: for example,
	 * SENDDATE goes to a history record inside an MGetMsgRet list but to the entity itself
	 * otherwise.
	 */
	private static final String RESULTCODE = "RESULTCODE";
	private static final String RESULTINFO = "RESULTINFO";
	private static final String NOWPACKS = "NOWPACKS";
	private static final String TATPACKS = "TATPACKS";
	private static final String SETTIME = "SETTIME";
	private static final String TOUSER = "TOUSER";
	private static final String TOCLUB = "TOCLUB";
	private static final String TOTHIRD = "TOTHIRD";
	private static final String MSGTYPE = "MSGTYPE";
	private static final String CLUBID = "CLUBID";
	private static final String CLUBNAME = "CLUBNAME";
	private static final String CLUBNOTE = "CLUBNOTE";
	private static final String CLUBUSER = "CLUBUSER";
	private static final String NAME = "NAME";
	private static final String ID = "ID";
	/**
	 * SH, IC, SS and MS are matched exactly as written. The user parsers store them as sign,
	 * avatar, client status and mobile status; SS and MS must be integers.
	 */
	private static final String SH = "SH";
	private static final String IC = "IC";
	private static final String SS = "SS";
	private static final String MS = "MS";
	private static final String USERTYPE = "USERTYPE";
	private static final String CLUBTYPE = "CLUBTYPE";
	private static final String ROOTUID = "ROOTUID";
	private static final String ICON = "ICON";
	private static final String CDATE = "CDATE";
	private static final String STATE = "STATE";
	private static final String INFO = "INFO";
	private static final String OPERID = "OPERID";
	private static final String COMMID = "COMMID";
	private static final String ROWCOUNT = "ROWCOUNT";
	private static final String NEWROWCOUNT = "NEWROWCOUNT";
	private static final String SORT = "SORT";
	private static final String MAXID = "MAXID";
	private static final String TITLE = "TITLE";
	private static final String SENDER = "SENDER";
	
	/**
	 * APPID is read only by parseBody; the pull parser has no branch for it.
	 */
	private static final String COMMTYPE = "COMMTYPE"; 
	private static final String APPID = "APPID"; 
	private static final String REALID = "REALID"; 
	private static final String FILEID = "FILEID"; 
	private static final String SYSDATE = "SYSDATE";
	
	/**
	 * RESULT is read only for the MAddFriendRet business.
	 */
	private static final String RESULT = "RESULT";
	
	/**
	 * User configuration keys, used both for the single SetUserConfig object and for
	 * MGetUserConfigRet list rows.
	 */
	private static final String CONFIGID = "CONFIGID";
	private static final String CONFIGNAME = "CONFIGNAME";
	private static final String CONFIGS = "CONFIGS";
	private static final String CONFIGVERSION = "CONFIGVERSION";
	
	/**
	 * File keys shared by club file rows and personal disk rows; FILEID also falls back to the
	 * entity's own file id.
	 */
	private static final String FILENAME = "FILENAME";
	private static final String FILEUID = "FILEUID";
	private static final String FILESIZE = "FILESIZE";
	private static final String SENDUID = "SENDUID";
	
	/**
	 * Disk-only keys, read only when the business is MQueryPFileRet.
	 */
	private static final String UPPATH = "UPPATH";
	private static final String ISDIR = "ISDIR";
	private static final String UTIME = "UTIME";
	
	/**
	 * Friend (Employee) keys. MOBILE is read only by parserXml; parseFriend has no branch for it.
	 */
	private static final String DEPTID = "DEPTID";
	private static final String POSTTITLE = "POSTTITLE";
	private static final String RELATION = "RELATION";
	private static final String EMAIL = "EMAIL";
	private static final String COMPANYID = "COMPANYID";
	private static final String DEPTNAME = "DEPTNAME";
	private static final String COMPANYNAME = "COMPANYNAME";
	private static final String MOBILE = "MOBILE";
	
	/**
	 * Returns a new IMRecEntity that is never null. Any exception, whether from a parse error, a
	 * missing H or B element, or a non-numeric integer field, is swallowed. The entity then keeps
	 * whatever fields were set before the failure.
	 */
	public static IMRecEntity domParser(String msgData){
		IMRecEntity recEntity = new IMRecEntity();
		
		try {
			
			//获得DocumenBuilderFactory
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// do not resolve external entities
			try {
				// Switching off external general and parameter entities stops the parser from
				// fetching outside content. A parser that does not know these features throws
				// ParserConfigurationException, which is ignored so parsing can go on.
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			// Entity references are left as nodes instead of being replaced by their text.
			documentBuilderFactory.setExpandEntityReferences(false);
			//从DocumenBuilderFactory获得DocumenBuilder
			DocumentBuilder documenBuilder = documentBuilderFactory
					.newDocumentBuilder();
			
			//获得Document对象
			// 获得字节输入流   
			InputStream is = StringToInputStream(msgData,"GB18030");			
			// The string was encoded to GB18030 bytes, and the parser decodes those bytes itself.
			// Non-ASCII text therefore reads correctly only when the document's encoding matches.
			Document document = documenBuilder.parse(is);
			//获得根（root）元素
			Element root = document.getDocumentElement();
			//使用getElementsByTagName，可通过元素送代器来遍历元素
			//得到HEAD节点
			NodeList headList = root.getElementsByTagName("H");
			// getElementsByTagName searches every descendant, so this is the first H in document
			// order. If there is none, item(0) is null, the next call throws, and the outer catch
			// returns an empty entity.
			Element headElement = (Element) headList.item(0);
			//得到HEAD下的F节点 
			NodeList headFList = headElement.getElementsByTagName("F");
			// Every F under H is visited in document order. A key that repeats overwrites the
			// earlier value, and unknown keys are skipped.
			int headFListLength = headFList.getLength();
			for (int i = 0; i < headFListLength; i++) {
				Element headFElement = (Element) headFList.item(i);
				String key = headFElement.getAttribute("n");
				String text = headFElement.getTextContent();
				// BUSINESS must be in the head, because parseBody chooses its branch from the
				// value stored here. A missing BUSINESS sends the body to the generic reply
				// branch.
				if(BUSINESS.equals(key)){
					recEntity.setBusiness(text);
				}else if(SOURCE.equals(key)){
					recEntity.setSource(text);
				}else if(INDEX.equals(key)){
					recEntity.setIndex(text);
				}else if(SESSIONID.equals(key)){
					recEntity.setSessionId(text);
				}else if(USERID.equals(key)){
					recEntity.setUserId(text);
				}
			}
			
			// Only the first B is parsed. If it is absent, parseBody gets null and the exception
			// is swallowed by the catch below.
			NodeList bodyList = root.getElementsByTagName("B");
			Element bodyElement = (Element) bodyList.item(0);
			// The entity is filled in place, so the return value of parseBody is not needed.
			parseBody(bodyElement,recEntity.getBusiness(),recEntity);
			
		} catch (Exception e) {
			
		}
		return recEntity;
	}
	
	/**
	 * Fills recEntity from the body in one of three ways chosen by bussiness: a send branch, a
	 * SetUserConfig branch, and a reply branch that also reads list rows. The same entity is
	 * returned.
	 */
	private static IMRecEntity parseBody(Element bodyEle,String bussiness,IMRecEntity recEntity){
		// The three send businesses share one field set. Only the first S is read; further S
		// elements and any M are ignored.
		if("SendMsg".equals(bussiness)||"SendGMsg".equals(bussiness)||"SendTMsg".equals(bussiness)){
			NodeList sList = bodyEle.getElementsByTagName("S");
			if(sList.getLength()>0){
				//单个
				Element sElement = (Element)sList.item(0);
				// These are all F descendants of that S, so F elements nested deeper are also
				// read.
				NodeList sFList = sElement.getElementsByTagName("F");
				int sFListLength = sFList.getLength();
					for (int j = 0; j < sFListLength; j++) {
						Element sFElement = (Element) sFList.item(j);
						String key2 = sFElement.getAttribute("n");
						String text = sFElement.getTextContent();
						// An unmatched key leaves the entity unchanged.
						if(TOUSER.equals(key2)){
							recEntity.setToUser(text);
						}else if(TOCLUB.equals(key2)){
							recEntity.setToClub(text);
						}else if(CONTENTTYPE.equals(key2)){
							recEntity.setContentType(text);
						}else if(CONTENT.equals(key2)){
							recEntity.setContent(text);
						}else if(MESSAGEID.equals(key2)){
							recEntity.setMsgId(text);
						}else if(SENDDATE.equals(key2)){
							recEntity.setSendDate(text);
						}else if(LOGTYPE.equals(key2)){
							recEntity.setLogType(text);
						}else if(SENDNAME.equals(key2)){
							recEntity.setSendName(text);
						}else if(COMMTYPE.equals(key2)){
							recEntity.setCommType(text);
						}else if(TOTHIRD.equals(key2)){
							recEntity.setToThird(text);
						}
					}
			}
		}else if("SetUserConfig".equals(bussiness)){
			// The config object is attached before the S check, so SetUserConfig always yields a
			// non-null singleArg, even with empty fields when there is no S.
			UserConfig uc = new UserConfig();
			recEntity.setSingleArg(uc);
			NodeList sList = bodyEle.getElementsByTagName("S");
			if(sList.getLength()>0){
				NodeList fList = ((Element)sList.item(0)).getElementsByTagName("F");
				int fListLength = fList.getLength();
				for (int i = 0; i < fListLength; i++) {
					Element fEle = (Element)fList.item(i);
					String key = fEle.getAttribute("n");
					String text = fEle.getTextContent();
					if(CONFIGID.equals(key)){
						uc.setConfigId(text);
					}else if(CONFIGNAME.equals(key)){
						uc.setConfigName(text);
					}else if(CONFIGS.equals(key)){
						uc.setConfigs(text);
					}else if(CONFIGVERSION.equals(key)){
						uc.setConfigVersion(text);
					}
				}
			}
		}else{
			// Replies may carry single-value fields in S and list rows in M, and both are read.
			NodeList sList = bodyEle.getElementsByTagName("S");
			NodeList mList = bodyEle.getElementsByTagName("M");
			if(sList.getLength()>0){
				//单个
				Element sElement = (Element)sList.item(0);
				NodeList sFList = sElement.getElementsByTagName("F");
				int sFListLength = sFList.getLength();
					for (int j = 0; j < sFListLength; j++) {
						Element sFElement = (Element) sFList.item(j);
						String key2 = sFElement.getAttribute("n");
						String text = sFElement.getTextContent();
						if(RESULTCODE.equals(key2)){
							// Integer.parseInt throws on empty or non-numeric text. The exception
							// reaches domParser's catch, so the remaining fields and the M list
							// are not parsed.
							recEntity.setResultCode(Integer.parseInt(text));
						}else if(RESULTINFO.equals(key2)){
							recEntity.setResultInfo(text);
						}else if(SESSIONID.equals(key2)){
							recEntity.setSessionId(text);
						}else if(MESSAGEID.equals(key2)){
							recEntity.setMsgId(text);
						}else if(SENDDATE.equals(key2)||SETTIME.equals(key2)){
							recEntity.setSendDate(text);
						}else if(TATPACKS.equals(key2)){
							// TATPACKS and NOWPACKS are stored through setTatParks and
							// setNowParks, both as integers.
							recEntity.setTatParks(Integer.parseInt(text));
						}else if(NOWPACKS.equals(key2)){
							recEntity.setNowParks(Integer.parseInt(text));
						}else if(MSGTYPE.equals(key2)){
							recEntity.setMsgType(text);
						}else if(COMMTYPE.equals(key2)){
							recEntity.setCommType(text);
						}else if(APPID.equals(key2)){
							recEntity.setAppId(text);
						}else if(COMMID.equals(key2)){
							recEntity.setCommId(text);
						}else if(REALID.equals(key2) || FILEID.equals(key2)){
							recEntity.setFileId(text);
						}else if(SYSDATE.equals(key2)){
							// SYSDATE is stored as the entity's upTime.
							recEntity.setUpTime(text);
						}else if(CLUBID.equals(key2)){
							recEntity.setClubId(text);
						}
					}
			}
			// Only the first M is used. Its L descendants are the rows, and mulArg stays unset
			// when there are none.
			if(mList.getLength()>0){
				Element mElement = (Element)mList.item(0);
				NodeList lList = mElement.getElementsByTagName("L");
				if(lList.getLength()>0){
					// The list may be null when the business has no row parser; see
					// parseMultiLine.
					recEntity.setMulArg(parseMultiLine(lList, bussiness));
				}
			}
		}
		return recEntity;
	}
	
    /**
     * Picks the row parser from the business name and returns null for any other name. Only the A
     * variants of the message count and history replies are handled here, while parserXml also
     * accepts MGetMsgCountRet and MGetMsgRet.
     */
    private static List<Object> parseMultiLine(NodeList L1ist,String bussiness){
    	List<Object> multList=null;
    	// Each branch returns a list with one entry per L element, in document order.
    	if("MGetMsgCountARet".equals(bussiness)){
    		multList = parseMsgCount(L1ist);
    	}else if("MGetMsgARet".equals(bussiness)){
    		multList = parseHistoryMsg(L1ist);
    	}else if("MGetUserInfoRet".equals(bussiness)){
    		multList = parseUserInfo(L1ist);
    	}else if("MGetClubInfoRet".equals(bussiness)){
    		multList = parseClubInfo(L1ist);
    	}else if("MGetClubUserRet".equals(bussiness)){
    		multList = parseClubUserInfo(L1ist);
    	}else if("MQueryClubFileRet".equals(bussiness)){
    		multList = parseClubFile(L1ist);
    	}else if("MGetUserConfigRet".equals(bussiness)){
    		multList = parseConfig(L1ist);
    	}else if("MQueryPFileRet".equals(bussiness)){
    		multList = parseDiskFile(L1ist);
    	}else if("MAddFriendRet".equals(bussiness)){
        	multList = parseAddFriendResult(L1ist);
        }else if("MGetAddFriendREQRet".equals(bussiness)){
        	multList = parseFriendRequest(L1ist);
        }else if("MGetFriendRet".equals(bussiness)){
        	multList = parseFriend(L1ist);
        }
    	return multList;
    }
    
    /**
     * 解析最新消息个列表信息
     * @param lList
     * @return
     */
    private static List<Object> parseMsgCount(NodeList lList){
    	// One ChatMsgCount is made per L, even when the L has no F fields.
    	List<Object> list = null;
    	int lListLength = lList.getLength();
    	// Capacity is the row count. Each object is added before it is filled; the list holds the
    	// reference, so later setters still show up in the list.
    	list = new ArrayList<Object>(lListLength);
    	for (int i = 0; i < lListLength; i++) {
			ChatMsgCount msgCountEntity = new ChatMsgCount();
			list.add(msgCountEntity);
			Element eElement = (Element) lList.item(i);
			// getElementsByTagName reaches all depths, so any F below this L counts as a field of
			// this row.
			NodeList fList = eElement.getElementsByTagName("F");
			int fListLength = fList.getLength();
			for (int j = 0; j < fListLength; j++) {
				Element fElement = (Element) fList.item(j);
				String key = fElement.getAttribute("n");
				String text = fElement.getTextContent();
				if(MSGTYPE.equals(key)){
					msgCountEntity.setChatType(text);
				}else if(COMMTYPE.equals(key)){
					msgCountEntity.setCommType(text);
				}else if(COMMID.equals(key)){
					msgCountEntity.setCommId(text);
				}else if(ROWCOUNT.equals(key)){
					msgCountEntity.setRowCount(text);
				}else if(NEWROWCOUNT.equals(key)){
					msgCountEntity.setNewRowCount(text);
				}else if(SORT.equals(key)){
					msgCountEntity.setSort(text);
				}else if(MAXID.equals(key)){
					msgCountEntity.setMaxId(text);
				}else if(TITLE.equals(key)){
					// TITLE is stored as the newest content. CONTENTTYPE in a row sets the newest
					// content type rather than a message type.
					msgCountEntity.setNewestContent(text);
				}else if(CONTENTTYPE.equals(key)){
					msgCountEntity.setNewestContentType(text);
				}else if(SENDER.equals(key)){
					msgCountEntity.setSenderId(text);
				}else if(SENDDATE.equals(key)){
					msgCountEntity.setSendDate(text);
				}
			}
		}
    	return list;
    }
    
    /**
     * 解析历史消息列表信息
     * @param lList
     * @return
     */
    private static List<Object> parseHistoryMsg(NodeList lList){
    	// Rows get sender, content, type, id, time, log type and name. The conversation id and
    	// chat type are not copied from the entity here, while parserXml seeds them.
    	List<Object> list = null;
    	int lListLength = lList.getLength();
    	list = new ArrayList<Object>(lListLength);
    	for (int i = 0; i < lListLength; i++) {
			ChatHistoryMsg historyMsg = new ChatHistoryMsg();
			list.add(historyMsg);
			Element eElement = (Element) lList.item(i);
			NodeList fList = eElement.getElementsByTagName("F");
			int fListLength = fList.getLength();
			for (int j = 0; j < fListLength; j++) {
				Element fElement = (Element) fList.item(j);
				String key = fElement.getAttribute("n");
				String text = fElement.getTextContent();
				if(SENDER.equals(key)){
					historyMsg.setSenderId(text);
				}else if(CONTENT.equals(key)){
					historyMsg.setContent(text);
				}else if(CONTENTTYPE.equals(key)){
					historyMsg.setContentType(text);
				}else if(MESSAGEID.equals(key)){
					historyMsg.setMsgId(text);
				}else if(SENDDATE.equals(key)){
					// SENDDATE is stored as msgTime for history rows.
					historyMsg.setMsgTime(text);
				}else if(LOGTYPE.equals(key)){
					historyMsg.setLogType(text);
				}else if(SENDNAME.equals(key)){
					historyMsg.setSendName(text);
				}
				
			}
    	}
    	return list;
    }
    
    /**
     * 解析用户信息
     * @param lList
     * @return
     */
    private static List<Object> parseUserInfo(NodeList lList){
    	// Builds one ChatUserInfo per L from ID, NAME, SH, IC, SS and MS.
    	List<Object> list = null;
    	int lListLength = lList.getLength();
    	list = new ArrayList<Object>(lListLength);
    	for (int i = 0; i < lListLength; i++) {
			ChatUserInfo userEntity = new ChatUserInfo();
			list.add(userEntity);
			Element eElement = (Element) lList.item(i);
			NodeList fList = eElement.getElementsByTagName("F");
			int fListLength = fList.getLength();
			for (int j = 0; j < fListLength; j++) {
				Element fElement = (Element) fList.item(j);
				String key = fElement.getAttribute("n");
				String text = fElement.getTextContent();
				if(ID.equals(key)){
					userEntity.setUid(text);
				}else if(NAME.equals(key)){
					userEntity.setName(text);
				}else if(SH.equals(key)){
					userEntity.setPersonSign(text);
				}else if(IC.equals(key)){
					userEntity.setAvatarStr(text);
				}else if(SS.equals(key)){
					// SS and MS use parseInt. A bad value throws out of every enclosing method to
					// domParser's catch, which drops the whole list.
					userEntity.setClientStatus(Integer.parseInt(text));
				}else if(MS.equals(key)){
					userEntity.setMobileStatus(Integer.parseInt(text));
				}
			}
		}
    	return list;
    }
 
    /**
     * 解析群组信息
     * @param lList
     * @return
     */
    private static List<Object> parseClubInfo(NodeList lList){
    	// Builds one ChatClub per L.
    	List<Object> list = null;
    	int lListLength = lList.getLength();
    	list = new ArrayList<Object>(lListLength);
    	for (int i = 0; i < lListLength; i++) {
			ChatClub clubEntity = new ChatClub();
			list.add(clubEntity);
			Element eElement = (Element) lList.item(i);
			NodeList fList = eElement.getElementsByTagName("F");
			int fListLength = fList.getLength();
			for (int j = 0; j < fListLength; j++) {
				Element fElement = (Element) fList.item(j);
				String key = fElement.getAttribute("n");
				String text = fElement.getTextContent();
				if(CLUBID.equals(key)){
					clubEntity.setClubId(text);
				}else if(CLUBNAME.equals(key)){
					clubEntity.setClubName(text);
				}else if(CLUBTYPE.equals(key)){
					// CLUBTYPE must be an integer; otherwise parsing stops as described for SS.
					clubEntity.setClubType(Integer.parseInt(text));
				}else if(CLUBNOTE.equals(key)){
					clubEntity.setClubNote(text);
				}else if(ROOTUID.equals(key)){
					clubEntity.setRootUid(text);
				}else if(ICON.equals(key)){
					clubEntity.setIcon(text);
				}
			}
		}
    	return list;
    }
    
    /**
     * 解析群组用户列表信息
     * @param lList
     * @return
     */
    private static List<Object> parseClubUserInfo(NodeList lList){
    	// Builds one ClubUser per L. NAME goes to setName here, while parserXml writes it through
    	// setClubUserName.
    	List<Object> list = null;
    	int lListLength = lList.getLength();
    	list = new ArrayList<Object>(lListLength);
    	for (int i = 0; i < lListLength; i++) {
			ClubUser userEntity = new ClubUser();
			list.add(userEntity);
			Element eElement = (Element) lList.item(i);
			NodeList fList = eElement.getElementsByTagName("F");
			int fListLength = fList.getLength();
			for (int j = 0; j < fListLength; j++) {
				Element fElement = (Element) fList.item(j);
				String key = fElement.getAttribute("n");
				String text = fElement.getTextContent();
				if(CLUBUSER.equals(key)){
					userEntity.setClubUserId(text);
				}else if(USERTYPE.equals(key)){
					// USERTYPE, SS and MS are parsed as integers, so a bad value aborts the rest
					// of the parse.
					userEntity.setClubUserType(Integer.parseInt(text));
				}else if(NAME.equals(key)){
					userEntity.setName(text);
				}else if(SH.equals(key)){
					userEntity.setPersonSign(text);
				}else if(IC.equals(key)){
					userEntity.setAvatarStr(text);
				}else if(SS.equals(key)){
					userEntity.setClientStatus(Integer.parseInt(text));
				}else if(MS.equals(key)){
					userEntity.setMobileStatus(Integer.parseInt(text));
				}
			}
		}
    	return list;
    }
    
    /**
     * 解析群组文件列表信息
     * @param lList
     * @return
     */
    private static List<Object> parseClubFile(NodeList lList){
    	// Builds one ChatFile per L. Every value is kept as text, including the size.
    	List<Object> list = null;
    	int lListLength = lList.getLength();
    	list = new ArrayList<Object>(lListLength);
    	for (int i = 0; i < lListLength; i++) {
			ChatFile fileEntity = new ChatFile();
			list.add(fileEntity);
			Element eElement = (Element) lList.item(i);
			NodeList fList = eElement.getElementsByTagName("F");
			int fListLength = fList.getLength();
			for (int j = 0; j < fListLength; j++) {
				Element fElement = (Element) fList.item(j);
				String key = fElement.getAttribute("n");
				String text = fElement.getTextContent();
				if(FILEID.equals(key)){
					fileEntity.setFileId(text);
				}else if(FILENAME.equals(key)){
					fileEntity.setFileName(text);
				}else if(FILEUID.equals(key)){
					fileEntity.setFileUid(text);
				}else if(FILESIZE.equals(key)){
					fileEntity.setFileSize(text);
				}else if(SENDUID.equals(key)){
					fileEntity.setSendUid(text);
				}else if(SENDNAME.equals(key)){
					fileEntity.setSendName(text);
				}else if(SENDDATE.equals(key)){
					// The send date setter is named setSnedDate on ChatFile.
					fileEntity.setSnedDate(text);
				}
			}
		}
    	return list;
    }
    
    /**
     * Same field set as the SetUserConfig branch of parseBody, but one UserConfig is made per L
     * row.
     */
    private static List<Object> parseConfig(NodeList lList){
    	List<Object> list = null;
    	int lListLength = lList.getLength();
    	list = new ArrayList<Object>(lListLength);
    	for (int i = 0; i < lListLength; i++) {
    		UserConfig uc = new UserConfig();
			list.add(uc);
			Element eElement = (Element) lList.item(i);
			NodeList fList = eElement.getElementsByTagName("F");
			int fListLength = fList.getLength();
			for (int j = 0; j < fListLength; j++) {
				Element fElement = (Element) fList.item(j);
				String key = fElement.getAttribute("n");
				String text = fElement.getTextContent();
				if(CONFIGID.equals(key)){
					uc.setConfigId(text);
				}else if(CONFIGNAME.equals(key)){
					uc.setConfigName(text);
				}else if(CONFIGS.equals(key)){
					uc.setConfigs(text);
				}else if(CONFIGVERSION.equals(key)){
					uc.setConfigVersion(text);
				}
			}
		}
    	return list;
    }
    
    /**
     * Builds one DiskFile per L. REALID and FILEID go to separate fields here, unlike parseBody.
     */
    private static List<Object> parseDiskFile(NodeList lList){
    	List<Object> list = null;
    	int lListLength = lList.getLength();
    	list = new ArrayList<Object>(lListLength);
    	for (int i = 0; i < lListLength; i++) {
    		DiskFile df = new DiskFile();
			list.add(df);
			Element eElement = (Element) lList.item(i);
			NodeList fList = eElement.getElementsByTagName("F");
			int fListLength = fList.getLength();
			for (int j = 0; j < fListLength; j++) {
				Element fElement = (Element) fList.item(j);
				String key = fElement.getAttribute("n");
				String text = fElement.getTextContent();
				// ISDIR and UTIME are stored as raw text with no conversion.
				if(REALID.equals(key)){
					df.setRealId(text);
				}else if(UPPATH.equals(key)){
					df.setUpPath(text);
				}else if(FILEID.equals(key)){
					df.setFileId(text);
				}else if(FILENAME.equals(key)){
					df.setFileName(text);
				}else if(FILESIZE.equals(key)){
					df.setFileSize(text);
				}else if(ISDIR.equals(key)){
					df.setIsDir(text);
				}else if(UTIME.equals(key)){
					df.setuTime(text);
				}
			}
		}
    	return list;
    }
    
    /**
     * parse the result add friend.<br>
     * 
     * @param lList
     * @return
     */
    private static List<Object> parseAddFriendResult(NodeList lList){
    	// AddFriendResult has its public fields assigned directly rather than through setters.
    	List<Object> list = null;
    	int lListLength = lList.getLength();
    	list = new ArrayList<Object>(lListLength);
    	for (int i = 0; i < lListLength; i++) {
			AddFriendResult friendMsg = new AddFriendResult();
			list.add(friendMsg);
			Element eElement = (Element) lList.item(i);
			NodeList fList = eElement.getElementsByTagName("F");
			int fListLength = fList.getLength();
			for (int j = 0; j < fListLength; j++) {
				Element fElement = (Element) fList.item(j);
				String key = fElement.getAttribute("n");
				String text = fElement.getTextContent();
				// USERID names the user the request was about, and RESULT holds the server's
				// verdict text.
				if(USERID.equals(key)){
					friendMsg.userId = text;
				}else if(RESULT.equals(key)){
					friendMsg.result = text;
				}
			}
		}
    	return list;
    }
    
    /**
     * Builds one FriendEvent per L. ID and USERID are different fields: the event id and the user
     * id.
     */
    private static List<Object> parseFriendRequest(NodeList lList){
    	List<Object> list = null;
    	int lListLength = lList.getLength();
    	list = new ArrayList<Object>(lListLength);
    	for (int i = 0; i < lListLength; i++) {
			FriendEvent fe = new FriendEvent();
			list.add(fe);
			Element eElement = (Element) lList.item(i);
			NodeList fList = eElement.getElementsByTagName("F");
			int fListLength = fList.getLength();
			for (int j = 0; j < fListLength; j++) {
				Element fElement = (Element) fList.item(j);
				String key = fElement.getAttribute("n");
				String text = fElement.getTextContent();
				if(ID.equals(key)){
					fe.id = text;
				}else if(USERID.equals(key)){
					fe.uid = text;
				}else if(NAME.equals(key)){
					fe.name = text;
				}else if(ICON.equals(key)){
					fe.icon = text;
				}else if(CDATE.equals(key)){
					fe.cDate = text;
				}else if(STATE.equals(key)){
					fe.state = text;
				}else if(INFO.equals(key)){
					fe.info = text;
				}else if(OPERID.equals(key)){
					fe.operId = text;
				}
			}
		}
    	return list;
    }
    
    /**
     * Builds one Employee per L. POSTTITLE is stored through settName, DEPTID through setDpID, and
     * DEPTNAME through setDpName.
     */
    private static List<Object> parseFriend(NodeList lList){
    	List<Object> list = null;
    	int lListLength = lList.getLength();
    	list = new ArrayList<Object>(lListLength);
    	for (int i = 0; i < lListLength; i++) {
			Employee employeeEntity = new Employee();
			list.add(employeeEntity);
			Element eElement = (Element) lList.item(i);
			NodeList fList = eElement.getElementsByTagName("F");
			int fListLength = fList.getLength();
			for (int j = 0; j < fListLength; j++) {
				Element fElement = (Element) fList.item(j);
				String key = fElement.getAttribute("n");
				String text = fElement.getTextContent();
				if(USERID.equals(key)){
					employeeEntity.setUid(text);
				}else if(NAME.equals(key)){
					employeeEntity.setName(text);
				}else if(DEPTID.equals(key)){
					employeeEntity.setDpID(text);
				}else if(DEPTNAME.equals(key)){
					employeeEntity.setDpName(text);
				}else if(POSTTITLE.equals(key)){
					employeeEntity.settName(text);
				}else if(IC.equals(key)){
					employeeEntity.setIcon(text);
				}else if(SH.equals(key)){
					employeeEntity.setShow(text);
				}else if(RELATION.equals(key)){
					// isFriend is true only for the exact text "1". For example, "1" gives true,
					// while "0", " 1" or an empty value give false.
					employeeEntity.isFriend = "1".equals(text);
				}else if(CDATE.equals(key)){
					employeeEntity.setcDate(text);
				}else if(EMAIL.equals(key)){
					employeeEntity.setEmail(text);
				}else if(COMPANYID.equals(key)){
					employeeEntity.setCompanyId(text);
				}else if(COMPANYNAME.equals(key)){
					employeeEntity.setCompanyName(text);
				}
			}
		}
    	return list;
    }
    
	/**
	 * Streams the same message through a pull parser and returns the entity, with list rows in
	 * mulArg. Exceptions are printed and the entity built so far is returned. It is null only if
	 * setInput fails before the first event is handled.
	 */
	public static IMRecEntity parserXml(String msgData){
		domParser(msgData);
		XmlPullParser parser = Xml.newPullParser();
		// 数据基本数据
		IMRecEntity imRecEntity = null;
		// One open record per list type. The L start tag creates the record for the current
		// business, F tags fill it, and the L end tag appends it to mulList and sets it back to
		// null.
		ChatClub cEntity = null;
		ClubUser clubUser = null;
		ChatMsgCount msgCountEntity = null;
		ChatHistoryMsg historyMsg = null;
		ChatUserInfo userInfo = null;
		UserConfig userConfig = null;
		ChatFile chatFile = null;
		DiskFile diskFile = null;
		AddFriendResult addFriendResult = null;
		FriendEvent fe = null;
		Employee employee = null;
		/**
		 * 存放列表信息对象
		 */
		List<Object> mulList = null;
		// The entity, list and open records are local, so each call is independent.
		try {
			// start set input xml data
			InputStream inputStream = StringToInputStream(msgData,"GB18030");
			// The declared encoding matches the GB18030 bytes made on the line above, so text
			// decodes the same way it was encoded.
			parser.setInput(inputStream, "GB18030");
			int eventType = parser.getEventType();
			// Each branch reads the current event, and the single next() at the bottom moves on. F
			// handlers also call next() to step onto their text.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the first event after setInput. The list is attached here,
					// so rows appended later are already visible through getMulArg.
					imRecEntity = new IMRecEntity(); 
					mulList = new ArrayList<Object>();
					imRecEntity.setMulArg(mulList);
				break;
				case XmlPullParser.START_TAG:
					// For SetUserConfig, the S tag opens the single config object that CONFIGNAME,
					// CONFIGS and CONFIGVERSION fill. The business must already have been read
					// from the head, which works because H comes before B.
					if (parser.getName().equals("S")) {
						if("SetUserConfig".equals(imRecEntity.getBusiness())){
							userConfig = new UserConfig();
							imRecEntity.setSingleArg(userConfig);
						}
						break;
					}
					// getBusiness() is called without a null check. If no BUSINESS F came before
					// the first L, this throws, the generic catch ends parsing, and the partial
					// entity is returned.
					if (parser.getName().equals("L")) {
						// 群组信息
						if(imRecEntity.getBusiness().equals("MGetClubInfoRet")){
							cEntity = new ChatClub();
							break;
						}
						// Both MGetMsgCountRet and MGetMsgCountARet produce ChatMsgCount rows.
						if(imRecEntity.getBusiness().equals("MGetMsgCountRet")||imRecEntity.getBusiness().equals("MGetMsgCountARet")){
							msgCountEntity = new ChatMsgCount();
							break;
						}
						if(imRecEntity.getBusiness().equals("MGetMsgRet")||imRecEntity.getBusiness().equals("MGetMsgARet")){
							// History rows inherit the entity's COMMID and MSGTYPE, so those S
							// fields must come before the L rows to be copied.
							historyMsg = new ChatHistoryMsg();
							historyMsg.setCommid(imRecEntity.getCommId());
							historyMsg.setChatType(imRecEntity.getMsgType());
							break;
						}
						
						if(imRecEntity.getBusiness().equals("MGetClubUserRet")){
							clubUser = new ClubUser();
							break;
						}
						if(imRecEntity.getBusiness().equals("MGetUserInfoRet")){
							userInfo = new ChatUserInfo();
							break;
						}
						if("MGetUserConfigRet".equals(imRecEntity.getBusiness())){
							userConfig = new UserConfig();
							break;
						}
						if("MQueryClubFileRet".equals(imRecEntity.getBusiness())){
							chatFile = new ChatFile();
							break;
						}
						if("MQueryPFileRet".equals(imRecEntity.getBusiness())){
							diskFile = new DiskFile();
							break;
						}
						if("MAddFriendRet".equals(imRecEntity.getBusiness())){
							addFriendResult = new AddFriendResult();
							break;
						}
						if(FriendEvent.BUSSINIESS_MGetAddFriendREQRet.equals(imRecEntity.getBusiness())){
							fe = new FriendEvent();
							break;
						}
						if(Employee.BUSSNIESS_MGetFriendRet.equals(imRecEntity.getBusiness())){
							employee = new Employee();
							break;
						}
						// For a business with no row type, the L tag is ignored and its F fields
						// fall through to the entity.
						break;
					}
					// Only the first attribute is checked, so an F whose n attribute is not first
					// is skipped. Its value is read by stepping to the next event and taking that
					// event's text.
					if (parser.getName().equals("F")
							&& parser.getAttributeName(0).equalsIgnoreCase("n")) {
						String attribute = parser.getAttributeValue(0);
						if (attribute.equals(SOURCE)) {
							// The text read is whatever event follows the start tag. An empty F
							// has no text event, so the value taken is not field text.
							parser.next();
							imRecEntity.setSource(parser.getText());
						} else if (attribute.equals(BUSINESS)) {
							parser.next();
							imRecEntity.setBusiness(parser.getText());
						} else if (attribute.equals(SESSIONID)) {
							parser.next();
							imRecEntity.setSessionId(parser.getText());
						} else if (attribute.equals(INDEX)) {
							parser.next();
							imRecEntity.setIndex(parser.getText());
						} else if (attribute.equals(USERID)) {
							parser.next();
							
							// USERID goes to the open friend record if one exists for the
							// business. Otherwise, as in the head or outside any L, it sets the
							// entity's userId.
							if(addFriendResult!=null && "MAddFriendRet".equals(imRecEntity.getBusiness())){
								addFriendResult.userId = parser.getText();
							}else if(fe!=null && FriendEvent.BUSSINIESS_MGetAddFriendREQRet.equals(imRecEntity.getBusiness())){
								fe.uid = parser.getText();
							}else if(employee!=null && Employee.BUSSNIESS_MGetFriendRet.equals(imRecEntity.getBusiness())){
								employee.setUid(parser.getText());
							}else{
								imRecEntity.setUserId(parser.getText());
							}
						}else if(attribute.equals(RESULTCODE)){
							parser.next();
							// RESULTCODE, NOWPACKS and TATPACKS use parseInt. Bad text throws, and
							// the generic catch stops parsing.
							imRecEntity.setResultCode(Integer.parseInt(parser.getText()));
						}else if(attribute.equals(RESULTINFO)){
							parser.next();
							imRecEntity.setResultInfo(parser.getText());
						}else if(attribute.equals(RESULT)){
							parser.next();
							if("MAddFriendRet".equals(imRecEntity.getBusiness())){
								// addFriendResult is set only between the start and end of an L
								// for MAddFriendRet, so RESULT is expected only inside such a row.
								addFriendResult.result = parser.getText();
							}
						}
						else if(attribute.equals(NOWPACKS)){
							parser.next();
							imRecEntity.setNowParks(Integer.parseInt(parser.getText()));
						}else if(attribute.equals(TATPACKS)){
							parser.next();
							imRecEntity.setTatParks(Integer.parseInt(parser.getText()));
						}else if(attribute.equals(MESSAGEID)){
							parser.next();
							String messageId = parser.getText();
							// For history replies, MESSAGEID belongs to the open row, so it must
							// appear inside an L. For any other business it sets the entity's
							// msgId.
							if(imRecEntity.getBusiness().equals("MGetMsgRet")||imRecEntity.getBusiness().equals("MGetMsgARet")){
								historyMsg.setMsgId(messageId);
							}else{
								imRecEntity.setMsgId(messageId);
							}
						}else if(attribute.equals(SENDDATE)||attribute.equals(SETTIME)){
							parser.next();
							String sendDate = parser.getText();
							if(imRecEntity.getBusiness().equals("MGetMsgCountRet")||imRecEntity.getBusiness().equals("MGetMsgCountARet")){
								msgCountEntity.setSendDate(sendDate);
							}else if(imRecEntity.getBusiness().equals("MGetMsgRet")||imRecEntity.getBusiness().equals("MGetMsgARet")){
								historyMsg.setMsgTime(sendDate);
							}
							else if("MQueryClubFileRet".equals(imRecEntity.getBusiness())){
								chatFile.setSnedDate(sendDate);
							}else{
								imRecEntity.setSendDate(sendDate);
							}
						}else if(attribute.equals(TOUSER)){
							parser.next();
							imRecEntity.setToUser(parser.getText());
						}else if(attribute.equals(TOCLUB)){
							parser.next();
							imRecEntity.setToClub(parser.getText());
						}else if(attribute.equals(TOTHIRD)){
							parser.next();
							imRecEntity.setToThird(parser.getText());
						}else if(attribute.equals(MSGTYPE)){
							parser.next();
							String msgType = parser.getText();
							// For message count replies, MSGTYPE is the row's chat type. Elsewhere
							// it is the entity's message type, which history rows later copy.
							if(imRecEntity.getBusiness().equals("MGetMsgCountRet")||imRecEntity.getBusiness().equals("MGetMsgCountARet")){
								msgCountEntity.setChatType(msgType);
							}else{
								imRecEntity.setMsgType(msgType);
							}
						}else if(attribute.equals(CONTENT)){
							parser.next();
							String content = parser.getText();
							// For count replies, CONTENT and TITLE both set newestContent, so
							// whichever comes later in the row wins.
							if(imRecEntity.getBusiness().equals("MGetMsgCountRet")||imRecEntity.getBusiness().equals("MGetMsgCountARet")){
								msgCountEntity.setNewestContent(content);
							}else if(imRecEntity.getBusiness().equals("MGetMsgRet")||imRecEntity.getBusiness().equals("MGetMsgARet")){
								historyMsg.setContent(content);
							}else{
								imRecEntity.setContent(content);
							}
						}else if(attribute.equals(LOGTYPE)){
							parser.next();
							String logType = parser.getText();
							if(imRecEntity.getBusiness().equals("MGetMsgRet")||imRecEntity.getBusiness().equals("MGetMsgARet")){
								historyMsg.setLogType(logType);
							}else{
								imRecEntity.setLogType(logType);
							}
						}else if(attribute.equals(TITLE)){
							parser.next();
							String content = parser.getText();
							if(imRecEntity.getBusiness().equals("MGetMsgCountRet")||imRecEntity.getBusiness().equals("MGetMsgCountARet")){
								msgCountEntity.setNewestContent(content);
							}
						}else if(SORT.equals(attribute)){
							parser.next();
							String sort = parser.getText();
							if(imRecEntity.getBusiness().equals("MGetMsgCountRet")||imRecEntity.getBusiness().equals("MGetMsgCountARet")){
								msgCountEntity.setSort(sort);
							}
						}
						else if(attribute.equals(CONTENTTYPE)){
							parser.next();
							String contentType = parser.getText();
							// CONTENTTYPE is routed the same way as CONTENT: to the count row's
							// newest type, to the history row, or to the entity.
							if(imRecEntity.getBusiness().equals("MGetMsgCountRet")||imRecEntity.getBusiness().equals("MGetMsgCountARet")){
								msgCountEntity.setNewestContentType(contentType);
							}else if(imRecEntity.getBusiness().equals("MGetMsgRet")||imRecEntity.getBusiness().equals("MGetMsgARet")){
								historyMsg.setContentType(contentType);
							}else{
								imRecEntity.setContentType(contentType);
							}
						}else if(attribute.equals(CLUBID)){
							parser.next();
							// In a club info reply, CLUBID outside an L is dropped because no
							// ChatClub is open. Other businesses store it on the entity.
							if(imRecEntity.getBusiness().equals("MGetClubInfoRet")){
								if(cEntity != null){
									//群组信息
									cEntity.setClubId(parser.getText());
								}
							}else{
								imRecEntity.setClubId(parser.getText());
							}
						}else if(attribute.equals(CLUBNAME)){
							parser.next();
							// CLUBNAME, CLUBNOTE, CLUBTYPE and ROOTUID are stored only while a
							// ChatClub is open, and are dropped otherwise.
							if(cEntity != null){
								//群组信息
								cEntity.setClubName(parser.getText());
							}
						}else if(attribute.equals(CLUBNOTE)){
							parser.next();
							if(cEntity != null){
								//群组信息
								cEntity.setClubNote(parser.getText());
							}
						}else if(attribute.equals(CLUBTYPE)){
							parser.next();
							if(cEntity != null){
								//群组信息
								cEntity.setClubType(Integer.valueOf(parser.getText()));
							}
						}
						else if(attribute.equals(ROOTUID)){
							parser.next();
							if(cEntity != null){
								//群组信息
								cEntity.setRootUid(parser.getText());
							}
						}
						else if(attribute.equals(ICON)){
							parser.next();
							// ICON goes to an open friend request row first, then to an open club
							// row, and is dropped otherwise.
							if(fe!=null && FriendEvent.BUSSINIESS_MGetAddFriendREQRet.equals(imRecEntity.getBusiness())){
								fe.icon = parser.getText();
							}else if(cEntity != null && imRecEntity.getBusiness().equals("MGetClubInfoRet")){
								//群组信息
								cEntity.setIcon(parser.getText());
							}
						}else if(attribute.equals(COMMID)){
							parser.next();
							String commId = parser.getText();
							// For count replies, COMMID belongs to the row. Elsewhere it sets the
							// entity's commId, which history rows copy when they open.
							if(imRecEntity.getBusiness().equals("MGetMsgCountRet")||imRecEntity.getBusiness().equals("MGetMsgCountARet")){
								msgCountEntity.setCommId(commId);
							}else{
								imRecEntity.setCommId(commId);
							}
						}else if(attribute.equals(ROWCOUNT)){
							parser.next();
							// ROWCOUNT, NEWROWCOUNT and MAXID are read only for MGetMsgCountARet,
							// not for MGetMsgCountRet.
							if(imRecEntity.getBusiness().equals("MGetMsgCountARet")){
								msgCountEntity.setRowCount(parser.getText());
							}
						}else if(attribute.equals(NEWROWCOUNT)){
							parser.next();
							if(imRecEntity.getBusiness().equals("MGetMsgCountARet")){
								msgCountEntity.setNewRowCount(parser.getText());
							}
						}else if(attribute.equals(MAXID) ){
							parser.next();
							if(imRecEntity.getBusiness().equals("MGetMsgCountARet")){
								msgCountEntity.setMaxId(parser.getText());
							}
						}else if(attribute.equals(SENDER)){
							// SENDER is stored only on history or count rows. For other businesses
							// it is read and discarded.
							parser.next();
							String sendId = parser.getText();
							if(imRecEntity.getBusiness().equals("MGetMsgRet")||imRecEntity.getBusiness().equals("MGetMsgARet")){
								historyMsg.setSenderId(sendId);
							}
							else if(imRecEntity.getBusiness().equals("MGetMsgCountRet")||imRecEntity.getBusiness().equals("MGetMsgCountARet")){
								msgCountEntity.setSenderId(sendId);
							}
						}else if(attribute.equals(CLUBUSER)){
							parser.next();
							// CLUBUSER and USERTYPE fill the open club user row; USERTYPE must be
							// an integer.
							if("MGetClubUserRet".equals(imRecEntity.getBusiness())){
								clubUser.setClubUserId(parser.getText());
							}
						}else if(attribute.equals(USERTYPE)){
							parser.next();
							if("MGetClubUserRet".equals(imRecEntity.getBusiness())){
								clubUser.setClubUserType(Integer.valueOf(parser.getText()));
							}
						}else if(attribute.equals(ID)){
							// ID is the event id for friend requests and the user id for user info
							// replies, and is ignored elsewhere.
							parser.next();
							if(FriendEvent.BUSSINIESS_MGetAddFriendREQRet.equals(imRecEntity.getBusiness())){
								fe.id = parser.getText();
							}else if("MGetUserInfoRet".equals(imRecEntity.getBusiness())){
								userInfo.setUid(parser.getText());
							}
						}else if(attribute.equals(SH)){
							parser.next();
							// SH, and IC below it, go to the open friend, user info or club user
							// row, checked in that order by business.
							if(Employee.BUSSNIESS_MGetFriendRet.equals(imRecEntity.getBusiness())){
								employee.setShow(parser.getText());
							}else if("MGetUserInfoRet".equals(imRecEntity.getBusiness())){
								userInfo.setPersonSign(parser.getText());
							}else if("MGetClubUserRet".equals(imRecEntity.getBusiness())){
								clubUser.setPersonSign(parser.getText());
							}
						}else if(attribute.equals(IC)){
							parser.next();
							if(Employee.BUSSNIESS_MGetFriendRet.equals(imRecEntity.getBusiness())){
								employee.setIcon(parser.getText());
							}else if("MGetUserInfoRet".equals(imRecEntity.getBusiness())){
								userInfo.setAvatarStr(parser.getText());
							}else if("MGetClubUserRet".equals(imRecEntity.getBusiness())){
								clubUser.setAvatarStr(parser.getText());
							}
						}else if(attribute.equals(SS)){
							parser.next();
							// SS and MS are integers for user info and club user rows. A bad value
							// throws and ends parsing.
							if("MGetUserInfoRet".equals(imRecEntity.getBusiness())){
								userInfo.setClientStatus(Integer.valueOf(parser.getText()));
							}else if("MGetClubUserRet".equals(imRecEntity.getBusiness())){
								clubUser.setClientStatus(Integer.valueOf(parser.getText()));
							}
						}else if(attribute.equals(MS)){
							parser.next();
							if("MGetUserInfoRet".equals(imRecEntity.getBusiness())){
								userInfo.setMobileStatus(Integer.valueOf(parser.getText()));
							}else if("MGetClubUserRet".equals(imRecEntity.getBusiness())){
								clubUser.setMobileStatus(Integer.valueOf(parser.getText()));
							}
						}
						else if(CONFIGID.equals(attribute)){
							parser.next();
							// CONFIGID is stored only for MGetUserConfigRet. The other three
							// config fields also accept SetUserConfig, which fills the object
							// opened at S.
							if("MGetUserConfigRet".equals(imRecEntity.getBusiness())){
								userConfig.setConfigId(parser.getText());
							}
						}else if(CONFIGNAME.equals(attribute)){
							parser.next();
							if("MGetUserConfigRet".equals(imRecEntity.getBusiness())
									||"SetUserConfig".equals(imRecEntity.getBusiness())){
								userConfig.setConfigName(parser.getText());
							}
						}else if(CONFIGS.equals(attribute)){
							parser.next();
							if("MGetUserConfigRet".equals(imRecEntity.getBusiness())
									||"SetUserConfig".equals(imRecEntity.getBusiness())){
								userConfig.setConfigs(parser.getText());
							}
						}else if(CONFIGVERSION.equals(attribute)){
							parser.next();
							if("MGetUserConfigRet".equals(imRecEntity.getBusiness())
									||"SetUserConfig".equals(imRecEntity.getBusiness())){
								userConfig.setConfigVersion(parser.getText());
							}
						}else if(FILEID.equals(attribute)){
							parser.next();
							// FILEID fills the open club file or disk row, and otherwise the
							// entity's fileId.
							if("MQueryClubFileRet".equals(imRecEntity.getBusiness())){
								chatFile.setFileId(parser.getText());
							}else if("MQueryPFileRet".equals(imRecEntity.getBusiness())){
								diskFile.setFileId(parser.getText());
							}else{
								imRecEntity.setFileId(parser.getText());
							}
						}else if(FILENAME.equals(attribute)){
							parser.next();
							// FILENAME and FILESIZE are stored only for the two file list
							// businesses.
							if("MQueryClubFileRet".equals(imRecEntity.getBusiness())){
								chatFile.setFileName(parser.getText());
							}else if("MQueryPFileRet".equals(imRecEntity.getBusiness())){
								diskFile.setFileName(parser.getText());
							}
						}else if(FILESIZE.equals(attribute)){
							parser.next();
							if("MQueryClubFileRet".equals(imRecEntity.getBusiness())){
								chatFile.setFileSize(parser.getText());
							}else if("MQueryPFileRet".equals(imRecEntity.getBusiness())){
								diskFile.setFileSize(parser.getText());
							}
						}else if(FILEUID.equals(attribute)){
							parser.next();
							// FILEUID and SENDUID exist only on club file rows.
							if("MQueryClubFileRet".equals(imRecEntity.getBusiness())){
								chatFile.setFileUid(parser.getText());
							}
						}else if(SENDUID.equals(attribute)){
							parser.next();
							if("MQueryClubFileRet".equals(imRecEntity.getBusiness())){
								chatFile.setSendUid(parser.getText());
							}
						}else if(ISDIR.equals(attribute)){
							parser.next();
							// ISDIR and UPPATH exist only on disk rows.
							if("MQueryPFileRet".equals(imRecEntity.getBusiness())){
								diskFile.setIsDir(parser.getText());
							}
						}else if(UTIME.equals(attribute)){
							parser.next();
							if("MQueryPFileRet".equals(imRecEntity.getBusiness())){
								// Outside disk replies, UTIME sets the entity's upTime, the same
								// field SYSDATE writes.
								diskFile.setuTime(parser.getText());
							}else{
								imRecEntity.setUpTime(parser.getText());
							}
						}else if(UPPATH.equals(attribute)){
							parser.next();
							if("MQueryPFileRet".equals(imRecEntity.getBusiness())){
								diskFile.setUpPath(parser.getText());
							}
						}else if(REALID.equals(attribute)){
							parser.next();
							if("MQueryPFileRet".equals(imRecEntity.getBusiness())){
								// Outside disk replies, REALID is stored as the entity's fileId
								// and shares that field with FILEID.
								diskFile.setRealId(parser.getText());
							}else{
								imRecEntity.setFileId(parser.getText());
							}
						}else if(NAME.equals(attribute)){
							parser.next();
							// NAME goes to the friend request, friend, club user or user info row.
							// Club users store it through setClubUserName.
							if(FriendEvent.BUSSINIESS_MGetAddFriendREQRet.equals(imRecEntity.getBusiness())){
								fe.name = parser.getText();
							}else if(Employee.BUSSNIESS_MGetFriendRet.equals(imRecEntity.getBusiness())){
								employee.setName(parser.getText());
							}else if("MGetClubUserRet".equals(imRecEntity.getBusiness())){
								clubUser.setClubUserName(parser.getText());
							}else if("MGetUserInfoRet".equals(imRecEntity.getBusiness())){
								userInfo.setName(parser.getText());
							}
						}else if(CDATE.equals(attribute)){
							parser.next();
							// CDATE is kept only for friend request and friend rows.
							if(FriendEvent.BUSSINIESS_MGetAddFriendREQRet.equals(imRecEntity.getBusiness())){
								fe.cDate = parser.getText();
							}else if(Employee.BUSSNIESS_MGetFriendRet.equals(imRecEntity.getBusiness())){
								employee.setcDate(parser.getText());
							}
						}else if(STATE.equals(attribute)){
							parser.next();
							// STATE, INFO and OPERID exist only on friend request rows.
							if(FriendEvent.BUSSINIESS_MGetAddFriendREQRet.equals(imRecEntity.getBusiness())){
								fe.state = parser.getText();
							}
						}else if(INFO.equals(attribute)){
							parser.next();
							if(FriendEvent.BUSSINIESS_MGetAddFriendREQRet.equals(imRecEntity.getBusiness())){
								fe.info = parser.getText();
							}
						}else if(OPERID.equals(attribute)){
							parser.next();
							if(FriendEvent.BUSSINIESS_MGetAddFriendREQRet.equals(imRecEntity.getBusiness())){
								fe.operId = parser.getText();
							}
						}else if(DEPTID.equals(attribute)){
							parser.next();
							// The department, title, relation, email, company and mobile fields
							// are read only for the friend list business.
							if(Employee.BUSSNIESS_MGetFriendRet.equals(imRecEntity.getBusiness())){
								employee.setDpID(parser.getText());
							}
						}else if(DEPTNAME.equals(attribute)){
							parser.next();
							if(Employee.BUSSNIESS_MGetFriendRet.equals(imRecEntity.getBusiness())){
								employee.setDpName(parser.getText());
							}
						}else if(POSTTITLE.equals(attribute)){
							parser.next();
							if(Employee.BUSSNIESS_MGetFriendRet.equals(imRecEntity.getBusiness())){
								employee.settName(parser.getText());
							}
						}else if(RELATION.equals(attribute)){
							parser.next();
							if(Employee.BUSSNIESS_MGetFriendRet.equals(imRecEntity.getBusiness())){
								// The relation counts as a friend only when the text is exactly
								// "1".
								employee.isFriend = "1".equals(parser.getText());
							}
						}else if(EMAIL.equals(attribute)){
							parser.next();
							if(Employee.BUSSNIESS_MGetFriendRet.equals(imRecEntity.getBusiness())){
								employee.setEmail(parser.getText());
							}
						}else if(COMPANYID.equals(attribute)){
							parser.next();
							if(Employee.BUSSNIESS_MGetFriendRet.equals(imRecEntity.getBusiness())){
								employee.setCompanyId(parser.getText());
							}
						}else if(COMPANYNAME.equals(attribute)){
							parser.next();
							if(Employee.BUSSNIESS_MGetFriendRet.equals(imRecEntity.getBusiness())){
								employee.setCompanyName(parser.getText());
							}
						}else if(MOBILE.equals(attribute)){
							parser.next();
							if(Employee.BUSSNIESS_MGetFriendRet.equals(imRecEntity.getBusiness())){
								employee.setMobile(parser.getText());
							}
						}else if(SYSDATE.equals(attribute)){
							parser.next();
							// SYSDATE always sets the entity's upTime, whatever the business.
							imRecEntity.setUpTime(parser.getText());
						}
					}
					break;
				// Text events need no handling here, because each F handler has already consumed
				// its own text with next().
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.END_TAG:
					// The end of a row appends the open record and resets it to null. The null is
					// what lets later F fields, such as USERID, fall back to the entity.
					if (parser.getName().equals("L")) {
						// The business checks follow the same order as at the L start tag, so the
						// record closed here is the one opened there.
						if(imRecEntity.getBusiness().equals("MGetClubInfoRet")){
							//群组信息
							mulList.add(cEntity);
							cEntity = null;
							break;
						}
						if(imRecEntity.getBusiness().equals("MGetMsgCountRet")||imRecEntity.getBusiness().equals("MGetMsgCountARet")){
							mulList.add(msgCountEntity);
							msgCountEntity = null;
							break;
						}if(imRecEntity.getBusiness().equals("MGetMsgRet")||imRecEntity.getBusiness().equals("MGetMsgARet")){
							mulList.add(historyMsg);
							historyMsg = null;
							break;
						}
						if(imRecEntity.getBusiness().equals("MGetClubUserRet")){
							mulList.add(clubUser);
							clubUser = null;
							break;
						}
						if(imRecEntity.getBusiness().equals("MGetUserInfoRet")){
							mulList.add(userInfo);
							userInfo = null;
							break;
						}
						if("MGetUserConfigRet".equals(imRecEntity.getBusiness())){
							mulList.add(userConfig);
							userConfig = null;
							break;
						}
						if("MQueryClubFileRet".equals(imRecEntity.getBusiness())){
							mulList.add(chatFile);
							chatFile = null;
							break;
						}
						if("MQueryPFileRet".equals(imRecEntity.getBusiness())){
							mulList.add(diskFile);
							diskFile = null;
							break;
						}
						if("MAddFriendRet".equals(imRecEntity.getBusiness())){
							mulList.add(addFriendResult);
							addFriendResult = null;
							break;
						}
						if(FriendEvent.BUSSINIESS_MGetAddFriendREQRet.equals(imRecEntity.getBusiness())){
							mulList.add(fe);
							fe = null;
							break;
						}
						if(Employee.BUSSNIESS_MGetFriendRet.equals(imRecEntity.getBusiness())){
							mulList.add(employee);
							employee = null;
							break;
						}
					}
				}
				// After an F handler, this call steps past the F element's end tag.
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// All three catches only print the stack trace, so the caller gets the partly filled
			// entity, not an exception.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return imRecEntity;
	}
	/** 
     * 将字符串转成InputStream 
     * @param in  
     * @return 
     */  
    private static InputStream StringToInputStream(String in,String charset){
            // Encodes the string with the named charset into an in-memory stream. A null string
            // throws to the caller, and an unknown charset prints the error and returns null.
            InputStream is = null;
            try {
                    is = new ByteArrayInputStream(in.getBytes(charset));
                    
					// Closing a ByteArrayInputStream has no effect, so the stream returned is
					// still fully readable.
					is.close();
            } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
            } catch (IOException e) {
                    e.printStackTrace();
            }
            return is;    
    }
   
    /**
	 * parse the xml file message.<br>
	 * 
	 * @param xmlString
	 * @return
	 */
	public static NormalFileMessageBody parseFileMessage(String xmlString) {

		// Input that StringUtils.hasText rejects returns null without creating a parser.
		if (!StringUtils.hasText(xmlString)) {
			return null;
		}
		NormalFileMessageBody messageBody = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			
			InputStream is = StringToInputStream(xmlString,"UTF-8");
			parser.setInput(is, "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Tags are matched by name at any depth. A body tag creates the result, and a
					// later body tag replaces it with a new empty object.
					if (parser.getName().equals("body")) {
						messageBody = new NormalFileMessageBody();
					} else if (parser.getName().equals("NAME")) {
						// NAME, SIZE and ID each step to the following event and store its text.
						// If one of them comes before body, messageBody is null, the call throws,
						// and the catch returns null.
						parser.next();
						messageBody.setName(parser.getText());
					} else if (parser.getName().equals("SIZE")) {
						parser.next();
						messageBody.setSize(parser.getText());
					} else if (parser.getName().equals("ID")) {
						parser.next();
						messageBody.setId(parser.getText());
					}
					break;
				default:
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			// Errors are printed and the body built so far, if any, is returned.
			e.printStackTrace();
		}
		// The result is null when no body tag was seen.
		return messageBody;
	}
	
	/**
	 * parse the xml voice message.<br>
	 * 
	 * @param xmlString
	 * @return
	 */
	public static VoiceMessageBody parseVoiceMessage(String xmlString) {

		// Input that StringUtils.hasText rejects returns null without parsing.
		if (!StringUtils.hasText(xmlString)) {
			return null;
		}
		VoiceMessageBody messageBody = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			
			InputStream is = StringToInputStream(xmlString,"UTF-8");
			parser.setInput(is, "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Same scheme as parseFileMessage: body creates the object and the named child
					// tags fill it from their text.
					if (parser.getName().equals("body")) {
						messageBody = new VoiceMessageBody();
					} else if (parser.getName().equals("NAME")) {
						parser.next();
						messageBody.setName(parser.getText());
					} else if (parser.getName().equals("SIZE")) {
						parser.next();
						messageBody.setSize(parser.getText());
					} else if (parser.getName().equals("ID")) {
						parser.next();
						messageBody.setId(parser.getText());
					} else if (parser.getName().equals("LEN")) {
						parser.next();
						messageBody.setLen(parser.getText());
					}
					break;
				default:
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			// Errors are printed and the object built so far is returned, or null if no body tag
			// was reached.
			e.printStackTrace();
		}
		return messageBody;
	}
}
