package androidx.databinding

import android.view.View
import com.bravaren.authentication.R
import com.bravaren.authentication.databinding.ActivityLoginWebViewBinding

/**
 * Written by hand in place of the generated mapper that DataBindingUtil loads: it knows the one
 * data binding layout of this library.
 */
class DataBinderMapperImpl : DataBinderMapper() {

    override fun getDataBinder(
        bindingComponent: DataBindingComponent?,
        view: View,
        layoutId: Int
    ): ViewDataBinding? = when (layoutId) {
        R.layout.activity_login_web_view -> ActivityLoginWebViewBinding(bindingComponent, view)
        else -> null
    }

    override fun getDataBinder(
        bindingComponent: DataBindingComponent?,
        views: Array<out View>,
        layoutId: Int
    ): ViewDataBinding? = null

    override fun getLayoutId(tag: String?) = 0

    override fun convertBrIdToString(localId: Int): String? = null
}
