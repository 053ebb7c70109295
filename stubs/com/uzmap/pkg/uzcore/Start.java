package com.uzmap.pkg.uzcore;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The start, doing the app engine's part: reads calls, one a line, "<module class> <method> [JSON
 * params]", calls the module's jsmethod_<method> (or _sync) and prints what it returns.
 */
public class Start {

	public static void main(String[] args) throws Exception {
		Map<String, Object> modules = new HashMap<>();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			String[] call = line.trim().split("\\s+", 3);
			if (call.length < 2)
				continue;
			try {
				String name = call[0].contains(".") ? call[0] : "com.syrovia.lpapimodule." + call[0];
				Object module = modules.get(name);
				if (null == module)
					modules.put(name, module = Class.forName(name).getConstructor(UZWebView.class).newInstance(new UZWebView()));
				Method method;
				try {
					method = module.getClass().getMethod("jsmethod_" + call[1], UZModuleContext.class);
				} catch (NoSuchMethodException e) {
					method = module.getClass().getMethod("jsmethod_" + call[1] + "_sync", UZModuleContext.class);
				}
				Object result = method.invoke(module, new UZModuleContext(call[1], new JSONObject(call.length > 2 ? call[2] : "{}")));
				if (null != result)
					System.out.println(call[1] + " returns " + result);
			} catch (ReflectiveOperationException | RuntimeException e) {
				System.out.println(call[1] + " failed: " + e);
			}
		}
	}
}
