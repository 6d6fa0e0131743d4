/*
 * A bottom-sheet checkout dialog shows a title, an amount and a subtitle taken from a
 * CheckoutCounterModel in its arguments, and lets the user pick a payment platform and confirm.
 * Subclasses implement onCheckoutCounterConfirm and may override doInit and onPasswordConfirm.
 * Confirming runs doInit, which by default calls onCheckoutCounterConfirm at once with the current
 * platform. Later steps arrive as EventBus events: a password confirmation shows a loading overlay
 * and passes the password to onPasswordConfirm, a platform change from PayMethodDialog updates the
 * shown platform, and a pay-success event hides the overlay and closes the dialog.
 */
package com.velrito.qchat.wallet.dialog

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseDialogFragment
import com.velrito.qchat.common.repeatClickLock
import com.velrito.qchat.common.requireView
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.manager.pay.PayPlatform
import com.velrito.qchat.manager.pay.logo
import com.velrito.qchat.manager.pay.title
import com.velrito.qchat.wallet.model.CheckoutCounterModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Note：收银台
 */
abstract  class CheckoutCounterDialog :BaseDialogFragment(),View.OnClickListener{

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.close -> dismiss()
            R.id.btn_complete-> dismiss()
            R.id.btn_confirm-> {
                val layout = requireView().findViewById<ConstraintLayout>(R.id.result_layout)
                // While the result overlay is showing, a payment is already under way, so further
                // confirm taps are ignored.
                if (layout.visibility == View.VISIBLE) return

                val btn = requireView().findViewById<LargeButton>(R.id.btn_confirm)
                btn.repeatClickLock()
                doInit { onCheckoutCounterConfirm(payPlatform) }
            }
            R.id.btn_problem->dismiss()
            // The picker leaves out the platforms in model.ignorePlatforms, and its choice comes
            // back through EventBus as EVENT_ACTION_PAY_METHOD_CHANGED.
            R.id.pay_method->PayMethodDialog.newInstance(model.ignorePlatforms)
                            .show(childFragmentManager, PayMethodDialog.javaClass.name)
        }
    }

    /**
     * The initializer writes the backing field directly, so the setter runs only on later
     * assignments. Because the setter reads requireView(), assign this property only once the view
     * exists, as initData does from onViewCreated.
     */
    protected var payPlatform:Int = 999
    set(value) {
        field = value
        requireView().findViewById<TextView>(R.id.method).text=PayPlatform.title(value)
        requireView().findViewById<ImageView>(R.id.logo).setImageResource(PayPlatform.logo(value))
    }
    protected lateinit var model:CheckoutCounterModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.BottomSheetDialog)
    }

    override fun show(fragmentManager: FragmentManager?, tag: String?) {
        // Nothing is shown if a fragment with this tag is already attached, so repeated calls do
        // not stack copies of the dialog.
        if(fragmentManager?.findFragmentByTag(tag)==null){
            super.show(fragmentManager, tag)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_checkout_counter, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initData must run before initView, which reads model. The arguments must hold a
        // CheckoutCounterModel under PARAM_CHECKOUT_COUNTER_MODEL.
        initData()
        initView()
        EventBus.getDefault().register(this)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This pairs with the register call in onViewCreated, so no event reaches onEventBus once
        // the view is gone; every branch there reads the view through requireView().
        EventBus.getDefault().unregister(this)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun  onEventBus(e:Event){
        when (e.action) {
            EVENT_ACTION_PASSWORD_CONFIRM->{
                requireView().findViewById<ConstraintLayout>(R.id.result_layout).visibility=View.VISIBLE
                requireView().findViewById<ImageView>(R.id.loading).startAnimation(animLoading)
                // obj1 must be a String here and an Int in the platform-change branch below, or
                // the cast throws a ClassCastException.
                onPasswordConfirm(e.obj1 as String)
            }
            PayMethodDialog.EVENT_ACTION_PAY_METHOD_CHANGED->{
                payPlatform = e.obj1 as Int
            }
            EVENT_ACTION_PAY_SUCCESS->{
                requireView().findViewById<ImageView>(R.id.loading).clearAnimation()
                requireView().findViewById<ConstraintLayout>(R.id.result_layout).visibility=View.GONE
                dismiss()

            }
        }
    }

    private val animLoading: Animation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.anim_pay_loading)
    }

    private fun initData(){
        arguments?.apply {
            model = getSerializable(PARAM_CHECKOUT_COUNTER_MODEL) as CheckoutCounterModel
            payPlatform = model.defaultPayPlatform

        }
    }

    private fun initView(){
        requireView().findViewById<ImageView>(R.id.close).setOnClickListener(this)

        requireView().findViewById<View>(R.id.pay_method).setOnClickListener(this)
        requireView().findViewById<LargeButton>(R.id.btn_confirm).setOnClickListener(this)
        requireView().findViewById<LargeButton>(R.id.btn_complete).setOnClickListener(this)
        requireView().findViewById<LargeButton>(R.id.btn_problem).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.title).text=model.title
        // money is counted in hundredths: 1999 divided by 100 is 19.99 and shows as ￥19.99, always
        // with two decimals.
        requireView().findViewById<TextView>(R.id.money).text="￥${ String.format("%.02f", model.money / 100.0f) }"
        requireView().findViewById<TextView>(R.id.subtitle).text = model.subTitle

    }
    protected open fun onPasswordConfirm(passwrod: String) {
    }

    /**
     * The default runs the completion immediately. An override can do preparatory work first and
     * call completion when it is ready.
     */
    protected  open  fun doInit(completion: () -> Unit){
        completion()
    }
    abstract fun onCheckoutCounterConfirm(payPlatform: Int)

    /**
     * The password dialog is shown in the child fragment manager, tagged with its class name.
     */
    protected fun toPwdDialog() {
        PayPasswordDialog.newInstance().show(childFragmentManager, PayPasswordDialog::class.java.name)
    }
    companion object {
        const val PARAM_CHECKOUT_COUNTER_MODEL = "param_checkout_counter_model"
        const val EVENT_ACTION_PASSWORD_CONFIRM = "EVENT_ACTION_PASSWORD_CONFIRM"
        const val EVENT_ACTION_PAY_SUCCESS= "param_pay_success"
    }
}
