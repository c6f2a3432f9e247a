/*
 * Gives Gson the adapter that Tooltip itself supplies, for Tooltip and any subtype. For every
 * other type it returns null, so Gson consults its remaining factories.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.zt.jrebel.android.ide.spi.json.Tooltip;

public final class TooltipAdapterFactory extends AbstractTypeAdapterFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        if(Tooltip.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) Tooltip.typeAdapter(gson);
        }
        return null;
    }
}
