/*
 * Inflates one layout with the application context when the template is built, and answers each
 * view getter by looking up an id in it.
 */
package com.dorvitec.business.func.material.enterskip

import android.view.LayoutInflater
import android.view.View
import com.dorvitec.business.R
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.api.ICustomMaterialView

/**
 * The splash's layout for the enter-skip material: its media, icon, title, description and
 * call to action; AdChoices goes where WKBaseMaterialViewCompat puts it by default.
 */
class EnterSkipTemplate : ICustomMaterialView {

    /**
     * With a null parent, the root gets no layout params from its XML, so the container it is
     * added to decides its size.
     */
    private val root: View = LayoutInflater.from(wwkk.app()).inflate(R.layout.wkbase_enterskip_template, null)

    override fun getRootView(): View = root

    /**
     * findViewById runs on every call, and an id missing from the layout gives null.
     */
    override fun getBannerView(): View? = root.findViewById(R.id.enterskip_banner)

    override fun getAdChoiceView(): View? = null

    override fun getTitleView(): View? = root.findViewById(R.id.enterskip_title)

    override fun getIconView(): View? = root.findViewById(R.id.enterskip_icon)

    override fun getDescriptionView(): View? = root.findViewById(R.id.enterskip_description)

    override fun getCtaView(): View? = root.findViewById(R.id.enterskip_cta)
}
