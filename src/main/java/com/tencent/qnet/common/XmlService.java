/*
 * Loads and saves lists of NetProfile templates as XML. It reads the copy in the external cache
 * directory when that file exists, and the bundled resource otherwise. The constructor resolves
 * the application context and loads the default template once per process into the static
 * s_default_profile and s_sortedParamList. That ordered name list drives both directions: parsing
 * drops any param whose name is not in it, and writing emits exactly its names in its order. So
 * the list must be filled before templates are read or written, which the constructor does by
 * calling initDefaultProfile.
 */
package com.tencent.qnet.common;

import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Xml;

import com.tencent.qnet.R;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.net.NetProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class XmlService
{
    private static final String XML_FILE = "net_template.xml";

    /**
     * A single format for the update_time attribute on both read and write, so written files parse
     * back with the same pattern.
     */
    private static DateFormat m_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Default template, loaded once per process from R.xml.net_template_default. Once it is
     * non-null, later initDefaultProfile calls do nothing.
     */
    private static NetProfile s_default_profile = null;
    private Context m_context;
    private File m_cache_xml;
    /**
     * Builds the service without a Context argument, then points m_cache_xml at the external cache
     * directory and loads the defaults.
     */
    public XmlService()
    {
        try {
            Class<?> appGlobalsClass = Class.forName("android.app.AppGlobals");
            Method method = appGlobalsClass.getMethod("getInitialApplication");
            // obtain the application through the hidden AppGlobals API
            Application currentApplication = (Application)method.invoke(null);

            m_context  =  currentApplication.getApplicationContext();
        } catch (Exception e) {
            e.printStackTrace();
        }
        m_cache_xml = new File(m_context.getExternalCacheDir(), XML_FILE);
        initDefaultProfile();
    }

    /**
     * Prefers the cache file when it exists and otherwise parses the bundled resource. It never
     * returns null, so any failure shows up as an empty list.
     */
    public List<NetProfile> getProposalParams()
    {
        List<NetProfile> proposalParams;
        try {
            if(!m_cache_xml.exists())
                proposalParams = getProposalParamsFromRes();
            else
                proposalParams = getProposalParamsFromCache(m_cache_xml);
        }catch (Exception exp)
        {
            Log.d(GlobalSettings.LOG_TAG, "make sure NetTemplate.xml exists action going wrong.");
            proposalParams = null;
        }
        return proposalParams != null ? proposalParams : new ArrayList<NetProfile>();
    }

    /**
     * Parses the bundled template resource and closes the parser even when parsing fails.
     */
    private List<NetProfile> getProposalParamsFromRes()
    {
        XmlResourceParser parser = m_context.getResources().getXml(R.xml.net_template);
        try {
            return parseNetProfiles(parser);
        } finally {
            parser.close();
        }
    }

    /**
     * Runs only while s_default_profile is null, so all instances share one read of the default
     * template and the ordered param list. The parsed result is then passed to
     * NetProfile.initDefault. Errors are printed, not thrown.
     */
    public void initDefaultProfile()
    {
        if(s_default_profile == null)
        {
            try {
                XmlResourceParser parser = m_context.getResources().getXml(R.xml.net_template_default);
                initDefaultNetProfile(parser);
                NetProfile.initDefault(s_default_profile, s_sortedParamList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks the pull events once. The NetTemplate root creates the list, and each template tag
     * appends a new profile from NetProfile.createDefault. A param tag is added to the current
     * profile only if its name is in s_sortedParamList, and a change tag sets step values on the
     * last kept param. Any exception, such as a missing update_time or a non-numeric delta,
     * discards what was parsed and returns an empty list. A document with no NetTemplate root and
     * no template tags returns null.
     */
    @Nullable
    private List<NetProfile> parseNetProfiles(XmlPullParser parser)
    {
        List<NetProfile> profiles = null;
        try {
            int event = parser.getEventType();
            NetProfile profile = null;
            NetProfile.Param param = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("template")) {
                        profile = NetProfile.createDefault(m_context);
                        profile.Name = parser.getAttributeValue(null, "name");
                        profile.Desc = parser.getAttributeValue(null, "desc");
                        profile.ID = parser.getAttributeValue(null, "id");
                        // A missing selected or preset attribute parses as false.
                        profile.Selected = Boolean.parseBoolean(parser.getAttributeValue(null, "selected"));
                        profile.Preset = Boolean.parseBoolean(parser.getAttributeValue(null, "preset"));
                        profile.UpdateTime = m_dateFormat.parse(parser.getAttributeValue(null, "update_time"));
                        profiles.add(profile);
                    } else if (parser.getName().equals("param")) {
                        String name = parser.getAttributeValue(null, "name");
                        String value = parser.getAttributeValue(null, "value");

                        if (s_sortedParamList.contains(name)) {
                            param = profile.addParam(name, value);
                        }else
                        {
                            // Clearing param means a change tag under a dropped param is ignored,
                            // instead of being applied to the last kept param.
                            param = null;
                        }
                    } else if (parser.getName().equals("change")) {
                        int Delta = Integer.parseInt(parser.getAttributeValue(null, "delta"));
                        int Interval = Integer.parseInt(parser.getAttributeValue(null, "interval"));
                        int Max = Integer.parseInt(parser.getAttributeValue(null, "max"));
                        if (param != null)
                            param.setChange(Delta, Interval, Max);
                    } else if (parser.getName().equals("NetTemplate")) {
                        profiles = new ArrayList<>();
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            profiles = new ArrayList<>();
        }
        return profiles;
    }

    /**
     * Param names in the order they appear in the default template. They are used to filter params
     * on read and to order and complete them on write.
     */
    private static List<String> s_sortedParamList = new ArrayList<>();

    /**
     * Reads the default template document. The first template tag becomes s_default_profile
     * through NetProfile.createNew. Every param tag records its name in s_sortedParamList and is
     * added to that profile, and change tags apply to the latest param. A parse error stops the
     * walk and is printed, keeping whatever was read up to that point.
     */
    private void initDefaultNetProfile(XmlPullParser parser)
    {
        try {
            s_sortedParamList.clear();
            int event = parser.getEventType();
            NetProfile profile = null;
            NetProfile.Param param = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("template")) {
                        // Later template tags leave profile pointing at the first one, so their
                        // params are added to it as well.
                        if(s_default_profile == null) {
                            profile = NetProfile.createNew();
                            profile.Name = parser.getAttributeValue(null, "name");
                            profile.Desc = parser.getAttributeValue(null, "desc");
                            profile.ID = parser.getAttributeValue(null, "id");
                            profile.Selected = Boolean.parseBoolean(parser.getAttributeValue(null, "selected"));
                            profile.Preset = Boolean.parseBoolean(parser.getAttributeValue(null, "preset"));
                            profile.UpdateTime = m_dateFormat.parse(parser.getAttributeValue(null, "update_time"));
                            s_default_profile = profile;
                        }
                    } else if (parser.getName().equals("param")) {
                        String name = parser.getAttributeValue(null, "name");
                        String value = parser.getAttributeValue(null, "value");
                        s_sortedParamList.add(name);
                        param = profile.addParam(name, value);
                    } else if (parser.getName().equals("change")) {
                        int Delta = Integer.parseInt(parser.getAttributeValue(null, "delta"));
                        int Interval = Integer.parseInt(parser.getAttributeValue(null, "interval"));
                        int Max = Integer.parseInt(parser.getAttributeValue(null, "max"));
                        if (param != null)
                            param.setChange(Delta, Interval, Max);
                    } else if (parser.getName().equals("NetTemplate")) {
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the cache file as UTF-8, and try-with-resources closes the stream either way. An open
     * or read failure gives an empty list.
     */
    private List<NetProfile> getProposalParamsFromCache(File xmlFile)
    {
        List<NetProfile> profiles = new ArrayList<>();
        try (InputStream inputStream = new FileInputStream(xmlFile)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            profiles = parseNetProfiles(parser);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return profiles;
    }

    /**
     * A null list writes nothing. Serialization and file errors are rethrown as RuntimeException,
     * whereas the read paths swallow them.
     */
    public void writeProposalParamsToCache(List<NetProfile> params)
    {
        if(params != null) {
            try {
                // Overwrites the cache, it does not append. An empty list still writes a root-only
                // file, which then reads back as no templates. The document is built in memory
                // first, so a profile that fails to serialize leaves the old cache as it was.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(outputStream, "UTF-8");
                serializer.startDocument("utf-8", true);
                serializer.startTag(null, "NetTemplate");
                for (int i = 0; i < params.size(); ++i) {
                    writeNetProfile(serializer, params.get(i));
                }
                serializer.endTag(null, "NetTemplate");
                serializer.endDocument();
                OutputStream fileStream = new FileOutputStream(m_cache_xml, false);
                outputStream.writeTo(fileStream);
                fileStream.close();
            } catch (Exception exp) {
                throw new RuntimeException(exp);
            }
        }
    }

    /**
     * Writes one template element, then one param element for each name in s_sortedParamList, in
     * that order, so params not in the list are not saved. A listed param the profile lacks is
     * first added to the caller's profile with value "0", so saving changes the profile object.
     */
    private void writeNetProfile(XmlSerializer serializer, NetProfile profile)
    {
        try {
            serializer.startTag(null, "template");
            serializer.attribute(null, "name", profile.Name);
            serializer.attribute(null, "selected", Boolean.toString(profile.Selected));
            serializer.attribute(null, "preset", Boolean.toString(profile.Preset));
            serializer.attribute(null, "desc", profile.Desc);
            serializer.attribute(null, "update_time", m_dateFormat.format(profile.UpdateTime));
            serializer.attribute(null, "id", profile.ID);


            for (int i = 0; i < s_sortedParamList.size(); ++i)
            {
                String key = s_sortedParamList.get(i);

                NetProfile.Param param = profile.getParam(key);
                if (param == null)
                {
                    profile.addParam(key, "0");
                    param = profile.getParam(key);
                }
                writeNetProfileParam(serializer, param);
            }

            serializer.endTag(null, "template");
        }catch (Exception exp){
            throw new RuntimeException(exp);
        }
    }

    /**
     * Writes name and value, and nests a change element with delta, interval and max only when the
     * param has one. This is the layout parseNetProfiles reads back.
     */
    private void writeNetProfileParam(XmlSerializer serializer, NetProfile.Param param)
    {
        try {
            serializer.startTag(null, "param");
            serializer.attribute(null, "name", param.Name);
            serializer.attribute(null, "value", param.StringValue);
            if (param.getChange() != null) {
                serializer.startTag(null, "change");
                serializer.attribute(null, "delta", Integer.toString(param.getChange().Delta));
                serializer.attribute(null, "interval", Integer.toString(param.getChange().Interval));
                serializer.attribute(null, "max", Integer.toString(param.getChange().Max));
                serializer.endTag(null, "change");
            }
            serializer.endTag(null, "param");
        }catch (Exception exp)
        {
            throw new RuntimeException(exp);
        }
    }

    /**
     * With the cache file gone, the next getProposalParams falls back to the bundled resource. The
     * result of delete is not checked.
     */
    public void deleteTemplateXml()
    {
        try {
            if (m_cache_xml.exists())
                m_cache_xml.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
