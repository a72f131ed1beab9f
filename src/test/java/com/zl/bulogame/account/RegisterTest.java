package com.zl.bulogame.account;

import static com.zl.bulogame.account.AccountHost.check;
import static com.zl.bulogame.account.AccountHost.serverUser;
import static com.zl.bulogame.account.AccountHost.toast;
import static org.junit.Assert.assertEquals;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.Login;
import com.zl.bulogame.ui.Plaza;
import com.zl.bulogame.ui.Register1;
import com.zl.bulogame.ui.Register2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6: register by phone from the log-in screen: SMS code (a wrong one first), password, signed in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	@Test
	public void registerByPhoneWithSmsCode() {
		String phone = "13912345678";
		Host host = AccountHost.plaza();
		host.tap("iv_me");
		host.tap("btn_login");
		check(host, 3000, () -> host.current() instanceof Login);
		host.tap("注册新账号");
		check(host, 3000, () -> host.current() instanceof Register1);
		host.type("et_phone_number", phone);
		host.tap("btn_register");
		check(host, 5000, () -> host.current() instanceof Register2);

		String code = null;
		for (JSONObject sms : backend.Backend.start().store().findAll("sms_codes", "phone", phone)) {
			code = sms.optString("code");
		}
		host.type("et_sms_code", code.equals("000000") ? "111111" : "000000");
		host.type("et_password", "secret1");
		host.type("et_confirm_password", "secret1");
		host.tap("btn_submit");
		check(host, 5000, () -> "验证码错误".equals(toast()));

		host.type("et_sms_code", code);
		host.tap("btn_submit");
		check(host, 8000, () -> host.current() instanceof Plaza);
		assertEquals(phone, Global.get().getUserinfo().getUsername());
		assertEquals(0, Global.get().getUserinfo().getLoginType());
		assertEquals(phone, serverUser().optString("username"));
	}
}
