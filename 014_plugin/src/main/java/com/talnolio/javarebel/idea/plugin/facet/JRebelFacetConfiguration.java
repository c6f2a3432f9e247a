/*
 * Holds a module's JRebel facet settings as bean properties. readExternal and writeExternal map
 * them to and from the project XML through the IDE's XML serializer, and the tab from
 * createEditorTabs edits them. Defaults are remoting off, rebel generation on, autosync off,
 * secure on and manual XML off, with no keys, URL or XML directory.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.FacetConfiguration;
import com.intellij.facet.ui.FacetEditorContext;
import com.intellij.facet.ui.FacetEditorTab;
import com.intellij.facet.ui.FacetValidatorsManager;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.util.xmlb.XmlSerializer;

import org.jdom.Element;

public class JRebelFacetConfiguration implements FacetConfiguration{

  private boolean remotingEnabled = false;
  private boolean generateRebel = true;
  private boolean autosync = false;
  /**
   * When true, JRebelFacet.isReadyToRemote also needs a private key before remoting counts as
   * ready.
   */
  private boolean secure = true;
  /**
   * Kept as hex text, which JRebelFacet.getPrivateKey decodes to bytes.
   */
  private String privateKey = null;
  private String publicKey = null;
  private String url = null;
  private boolean manualXML = false;
  private String xmlDir;

  public FacetEditorTab[] createEditorTabs(FacetEditorContext facetEditorContext,
                                           FacetValidatorsManager facetValidatorsManager){
    // The tab gets this same object, so its edits act on these fields directly.
    return new FacetEditorTab[]{new JRebelFacetTab(facetEditorContext, this)};
  }

  public String getPrivateKey(){
    return privateKey;
  }

  public void setPrivateKey(String privateKey){
    this.privateKey = privateKey;
  }

  public boolean isSecure(){
    return secure;
  }

  public void setSecure(boolean secure){
    this.secure = secure;
  }

  public boolean isAutosync(){
    return autosync;
  }

  public void setAutosync(boolean autosync){
    this.autosync = autosync;
  }

  public String getUrl(){
    return url;
  }

  public void setUrl(String url){
    // Blank or whitespace-only input is stored as null, so JRebelFacet.isReadyToRemote treats "
    // " the same as no URL.
    if(url != null && url.trim().isEmpty()){
      url = null;
    }
    this.url = url;
  }

  public String getPublicKey(){
    return publicKey;
  }

  public void setPublicKey(String publicKey){
    this.publicKey = publicKey;
  }

  public boolean isGenerateRebel(){
    return generateRebel;
  }

  public void setGenerateRebel(boolean generateRebel){
    this.generateRebel = generateRebel;
  }

  public void readExternal(Element element) throws InvalidDataException{
    // Fills this existing object's properties from the element instead of creating a new
    // configuration.
    XmlSerializer.deserializeInto(this, element);
  }

  public void writeExternal(Element element) throws WriteExternalException{
    // The serializer builds a fresh element, and its children are detached and set as the content
    // of the given element, replacing whatever it held.
    element.setContent(XmlSerializer.serialize(this).removeContent());
  }

  public boolean isRemotingEnabled(){
    return remotingEnabled;
  }

  public void setRemotingEnabled(boolean remotingEnabled){
    this.remotingEnabled = remotingEnabled;
  }

  public boolean isManualXML(){
    return manualXML;
  }

  public void setManualXML(boolean manualXML){
    this.manualXML = manualXML;
  }

  public String getXmlDir(){
    return xmlDir;
  }

  public void setXmlDir(String xmlDir){
    this.xmlDir = xmlDir;
  }
}
