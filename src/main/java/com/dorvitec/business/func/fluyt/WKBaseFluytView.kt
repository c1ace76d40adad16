/*
 * Makes sure every material set on this native-ad container first has its border adjusted by a
 * MaterialViewBorderDelegate. The delegate is created the first time it is needed and then reused.
 * setMaterial returns whatever the superclass binding returns.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.util.AttributeSet

import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.compat.ArmadaViewCompat

/**
 * 原生广告容器view
 */
class WKBaseFluytView : ArmadaViewCompat {
    private var mBorderDelegate: MaterialViewBorderDelegate? = null
    /**
     * The delegate is created on first read and stored in mBorderDelegate, so later reads get the
     * same instance.
     */
    val borderDelegate: MaterialViewBorderDelegate
        get() = mBorderDelegate ?: MaterialViewBorderDelegate().apply {
            mBorderDelegate = this
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun setMaterial(
        material: IEmbeddedMaterial,
        tag: String,
        armada: IArmada
    ): Boolean {
        // The border is adjusted before the superclass binds the material, even if that binding
        // then returns false.
        borderDelegate.adjustBorder(this, material)
        return super.setMaterial(material, tag, armada)
    }
}
