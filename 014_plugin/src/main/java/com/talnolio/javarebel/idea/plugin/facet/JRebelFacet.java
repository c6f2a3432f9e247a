/*
 * Ties JRebel settings to an IDE module as a facet. The facet type is found by its id, and each
 * facet holds a JRebelFacetConfiguration. The two helper methods read that configuration, one to
 * decode the stored private key and one to decide whether remoting can be used.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetType;
import com.intellij.facet.FacetTypeId;
import com.intellij.facet.FacetTypeRegistry;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.jrebel.remoting.util.HexUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JRebelFacet extends Facet<JRebelFacetConfiguration>{

  public static final FacetTypeId<JRebelFacet> ID = new FacetTypeId<JRebelFacet>("JRebel");

  public JRebelFacet(@NotNull Module module){
    this(FacetTypeRegistry.getInstance().findFacetType(ID), module, "JRebel", new JRebelFacetConfiguration(), null);
  }

  public JRebelFacet(@NotNull FacetType facetType, @NotNull Module module, String name, @NotNull JRebelFacetConfiguration JRebelFacetConfiguration, Facet facet){
    super(facetType, module, name, JRebelFacetConfiguration, facet);
  }

  @Nullable
  public static JRebelFacet getInstance(@NotNull Module module){
    return FacetManager.getInstance(module).getFacetByType(ID);
  }

  public byte[] getPrivateKey(){
    try{
      // The key is stored as hex text. A NullPointerException here returns null without logging,
      // while any other failure is logged and also gives null.
      return HexUtil.fromHex(getConfiguration().getPrivateKey());
    }catch(NullPointerException e){
      return null;
    }catch(Exception e){
      RebelLog.error(e);
    }
    return null;
  }

  public boolean isReadyToRemote(){
    // True only if remoting is on, a URL is set, and either a private key exists or secure mode is
    // off. For example, remoting on, secure off, no key and a URL gives true, while secure on with
    // no key gives false.
    return getConfiguration().isRemotingEnabled() && (getConfiguration().getPrivateKey() != null || !getConfiguration().isSecure()) && getConfiguration().getUrl() != null;
  }
}
