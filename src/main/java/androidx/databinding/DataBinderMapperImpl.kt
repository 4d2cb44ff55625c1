package androidx.databinding

import android.view.View
import com.app.cabivpn.R
import com.app.cabivpn.databinding.ActivityLoginBinding

/**
 * The mapper that DataBindingUtil creates by this name, as the data-binding compiler would
 * generate it: layout id to binding.
 */
class DataBinderMapperImpl : DataBinderMapper() {
    /**
     * Only activity_login maps to a binding. Any other layout id gives null, so DataBindingUtil
     * creates no binding for it.
     */
    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        if (layoutId == R.layout.activity_login) ActivityLoginBinding(view) else null

    /**
     * Layouts with several root views are not mapped, so this always gives null.
     */
    override fun getDataBinder(bindingComponent: DataBindingComponent?, views: Array<View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?): Int = 0

    override fun convertBrIdToString(localId: Int): String? = null
}
