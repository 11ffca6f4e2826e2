package com.bravaren.authentication.databinding

import android.view.View
import android.webkit.WebView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.bravaren.authentication.R

/**
 * Written by hand for layout/activity_login_web_view.xml, as the data binding generator would:
 * the layout has no variables, so there is nothing to bind.
 */
class ActivityLoginWebViewBinding(bindingComponent: DataBindingComponent?, root: View) :
    ViewDataBinding(bindingComponent, root, 0) {

    @JvmField
    val webView: WebView = root.findViewById(R.id.webView)!!

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false

    override fun setVariable(variableId: Int, value: Any?) = false

    override fun executeBindings() = Unit

    override fun invalidateAll() = Unit

    override fun hasPendingBindings() = false
}
