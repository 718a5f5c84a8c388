// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.host;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;
import com.dinaa.ui.UimHelper;
import com.dinaa.ui.UimResult;
import com.dinaa.xpc.XpcSecurity;
import com.dinaa.xpc.XpcSecurityPlugginParameter;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tooltwist.misc.AjaxUIM;
import tooltwist.misc.TtConfig;

/**
 * Plain host: serves /uim/<module class> on localhost. Without a section parameter it starts the
 * module (input data from the other parameters, init, firstTimeHandler); with section=N it runs
 * handler(uh, N, false); /uim/back restarts the module that jumped, with its inputBack. The answer
 * is XML: what the module chose to show, its values, data sets and request attributes.
 */
public class UimHost extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static final String JUMP = "uimHost.jump";
	private static final String BACK = "uimHost.back";

	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(TtConfig.getSetting("port", "8080"))).join();
	}

	/** Starts the host on localhost (port 0: any free port). */
	public static Server start(int port) throws Exception
	{
		Server server = new Server(new java.net.InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder holder = new ServletHolder(new UimHost());
		holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		context.addServlet(holder, "/uim/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		try {
			XpcSecurity security = login(req, res);
			String module = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
			UimHelper uh;
			UimResult result = null;
			if (module.equals("back")) {
				@SuppressWarnings("unchecked")
				Deque<String[]> back = (Deque<String[]>) req.getSession().getAttribute(BACK);
				if (back == null || back.isEmpty())
					throw new DinaaException("No module to go back to");
				String[] caller = back.pop();
				uh = startModule(req, res, caller[0], new XData(caller[1]));
			} else if (req.getParameter("section") == null) {
				StringBuilder input = new StringBuilder("<inputData>");
				for (Enumeration<String> names = req.getParameterNames(); names.hasMoreElements();) {
					String name = names.nextElement();
					input.append("<" + name + ">" + XData.xmlFmt(req.getParameter(name)) + "</" + name + ">");
				}
				// a parameter inputData may give the whole (nested) input, e.g. a workflow's documentLink
				String given = req.getParameter("inputData");
				uh = startModule(req, res, module, new XData(given != null && given.trim().startsWith("<") ? given : input + "</inputData>"));
			} else {
				uh = (UimHelper) req.getSession().getAttribute("uim." + module);
				if (uh == null)
					throw new DinaaException("Module " + module + " has not been started in this session");
				uh.setRequest(req, res);
				result = uh.getUim().handler(uh, Integer.parseInt(req.getParameter("section")), false);
			}
			if (req.getAttribute(JUMP) != null) // what a start or a jump chose
				result = (UimResult) req.getAttribute(JUMP);
			if (result != null && result.jumpedTo != null)
				uh = result.jumpedTo;
			write(res, 200, render(req, res, security, uh, result));
		} catch (Exception e) {
			write(res, 500, "<error>" + XData.xmlFmt(e.toString()) + "</error>\n");
		}
	}

	private static void write(HttpServletResponse res, int status, String xml) throws IOException
	{
		res.setStatus(status);
		res.setContentType("text/xml;charset=UTF-8");
		res.getWriter().write(xml);
	}

	/** A new session is logged in through the security plug-in of the setting securityPluggin. */
	private static XpcSecurity login(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		HttpSession session = req.getSession(true);
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		if (security == null) {
			String className = TtConfig.getSetting("securityPluggin", "ralvoNex.basic.PublicSecurityPluggin");
			security = (XpcSecurity) Class.forName(className).getDeclaredConstructor().newInstance();
			if (!security.login("", "", "", new XpcSecurityPlugginParameter()))
				throw new DinaaException("Login refused");
			session.setAttribute(XpcSecurity.SESSION_ATTRIBUTE + "phinza", security);
		}
		return security;
	}

	/** Starts a module: the security plug-in is asked first, then init and firstTimeHandler run. */
	private static UimHelper startModule(HttpServletRequest req, HttpServletResponse res, String className, XData input) throws Exception
	{
		if (!XpcSecurity.getSecurityFromSession(req, res, "phinza").mayAccessModule(className))
			throw new DinaaException("Access to module " + className + " is refused");
		AjaxUIM uim = (AjaxUIM) Class.forName(className).getDeclaredConstructor().newInstance();
		UimHelper uh = new UimHelper(uim, input);
		uim.setHelper(uh);
		uh.setRequest(req, res);
		req.getSession().setAttribute("uim." + className, uh);
		if (!uim.init(uh))
			throw new DinaaException("Module " + className + " did not start");
		UimResult result = uim.firstTimeHandler(uh);
		if (req.getAttribute(JUMP) == null)
			req.setAttribute(JUMP, result);
		return uh;
	}

	/** Starts the other module; "back" will restart the caller with inputBack. */
	public static UimResult jump(HttpServletRequest req, HttpServletResponse res, String caller, String uimClass, XData inputForward,
			XData inputBack) throws ServletException, IOException, DinaaException
	{
		@SuppressWarnings("unchecked")
		Deque<String[]> back = (Deque<String[]>) req.getSession().getAttribute(BACK);
		if (back == null)
			req.getSession().setAttribute(BACK, back = new ArrayDeque<String[]>());
		back.push(new String[] { caller, inputBack.getXml() });
		try {
			req.removeAttribute(JUMP);
			UimHelper target = startModule(req, res, uimClass, inputForward);
			UimResult page = (UimResult) req.getAttribute(JUMP);
			UimResult result = new UimResult(page.kind, page.section, page.panel, page.jsp, target);
			req.setAttribute(JUMP, result);
			return result;
		} catch (DinaaException | ServletException | IOException e) {
			throw e;
		} catch (Exception e) {
			throw new DinaaException("Cannot start " + uimClass + ": " + e, e);
		}
	}

	private static String render(HttpServletRequest req, HttpServletResponse res, XpcSecurity security, UimHelper uh, UimResult result)
		throws Exception
	{
		Document doc = new XData().getDocument();
		Element root = doc.createElement("response");
		doc.appendChild(root);
		root.setAttribute("module", uh.getUim().getClass().getName());
		Element shown = doc.createElement(result == null ? "none" : result.kind);
		root.appendChild(shown);
		if (result != null) {
			if (result.section >= 0)
				shown.setAttribute("section", String.valueOf(result.section));
			if (result.panel != null)
				shown.setAttribute("panel", result.panel);
			String jsp = result.kind.equals("page") ? uh.getUim().getPageJsp(req, res)
				: result.kind.equals("panel") ? uh.getUim().getSectionJsp(req, res, result.section) : result.jsp;
			if (jsp != null)
				shown.setAttribute("jsp", jsp);
			if (result.jumpedTo != null)
				root.setAttribute("jumped", "true");
			if (result.kind.equals("page") && uh.getXml("pageDefinition", 0) != null)
				shown.appendChild(doc.importNode(uh.getXml("pageDefinition", 0).getRootElement(), true));
		}
		Element values = add(root, "values");
		for (Map.Entry<String, Object> e : uh.getValues().entrySet())
			add(values, "value", e.getKey(), String.valueOf(e.getValue()));
		Element data = add(root, "data");
		for (Map.Entry<String, XData> e : uh.getDataSets().entrySet())
			if (!e.getKey().endsWith("_fieldDefinition") && !e.getKey().equals("pageDefinition")) {
				Element set = add(data, "dataSet", e.getKey(), null);
				if (e.getValue().getRootElement() != null)
					set.appendChild(doc.importNode(e.getValue().getRootElement(), true));
			}
		Element attributes = add(root, "attributes");
		for (Enumeration<String> names = req.getAttributeNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			if (!name.contains(".") && req.getAttribute(name) != null)
				add(attributes, "attribute", name, String.valueOf(req.getAttribute(name)));
		}
		root.appendChild(doc.importNode(uh.getInputData().getRootElement(), true));
		Element login = add(root, "login");
		for (Map.Entry<String, Object> e : security.getValues().entrySet())
			add(login, "value", e.getKey(), String.valueOf(e.getValue()));
		for (Map.Entry<String, String> e : security.getUserPreferences().entrySet())
			add(login, "preference", e.getKey(), e.getValue());
		return new XData(doc).getXml();
	}

	private static Element add(Element parent, String tag)
	{
		return add(parent, tag, null, null);
	}

	private static Element add(Element parent, String tag, String name, String text)
	{
		Element e = parent.getOwnerDocument().createElement(tag);
		if (name != null)
			e.setAttribute("name", name);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}
}
