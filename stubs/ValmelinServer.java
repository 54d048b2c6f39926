// Stands in for the Valmelin server, which can't be had here. It takes the client's connections
// on one port and answers "LOGIN <username> <SHA-256 hex of the password>" from a file of
// "username password" lines: LOGIN_SUCCESS, or LOGIN_INVALID and the connection closes. Each line
// typed on its standard input (such as "MESSAGE Hello" or "DEACTIVATE Reported lost") goes as it
// is to every open connection. Run: java stubs/ValmelinServer.java PORT ACCOUNTS
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ValmelinServer
{
	private static final Map<String, String> m_accounts = new HashMap<>();
	private static final Set<PrintWriter> m_connections = new HashSet<>();
	
	public static void main(String[] args) throws Exception
	{
		for(String line : Files.readAllLines(Paths.get(args[1])))
		{
			String[] fields = line.trim().split("\\s+");
			if(fields.length == 2)
				m_accounts.put(fields[0], fields[1]);
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("Listening on port " + server.getLocalPort());
		Thread console = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			try
			{
				for(String line; (line = in.readLine()) != null; )
				{
					synchronized(m_connections)
					{
						for(PrintWriter out : m_connections)
							out.println(line);
						System.out.println("Sent to " + m_connections.size() + ": " + line);
					}
				}
			}
			catch(IOException ex) {}
		});
		console.setDaemon(true);
		console.start();
		while(true)
		{
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}
	
	private static void serve(Socket socket)
	{
		PrintWriter out = null;
		try(socket)
		{
			System.out.println("Connection from " + socket.getRemoteSocketAddress());
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
			synchronized(m_connections)
			{
				m_connections.add(out);
			}
			for(String line; (line = in.readLine()) != null; )
			{
				System.out.println("Received: " + line);
				String[] fields = line.split(" ");
				if(fields.length == 3 && fields[0].equals("LOGIN"))
				{
					String password = m_accounts.get(fields[1]);
					boolean valid = password != null && hexSha256(password).equals(fields[2]);
					synchronized(m_connections)
					{
						out.println(valid ? "LOGIN_SUCCESS" : "LOGIN_INVALID");
					}
					System.out.println("Sent: " + (valid ? "LOGIN_SUCCESS" : "LOGIN_INVALID"));
					if(!valid)
						break;
				}
			}
		}
		catch(Exception ex)
		{
			System.out.println("Connection failed: " + ex);
		}
		synchronized(m_connections)
		{
			m_connections.remove(out);
		}
		System.out.println("Connection closed");
	}
	
	private static String hexSha256(String text) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for(byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
