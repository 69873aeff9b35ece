/*
 * Wraps one DatagramSocket on a port the system picks. send resolves the host and addresses each
 * packet, and receive blocks until a datagram arrives or the setSoTimeout limit passes.
 */
package cn.rensaria.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP 客户端: one socket that sends commands and receives the server's answers and pushes.
 */
public class UdpClientSocket {

	private DatagramSocket socket;
	/**
	 * Reused by every receive; only the received length is decoded, and longer datagrams are cut
	 * to 8192 bytes.
	 */
	private byte[] buffer = new byte[8192];

	public UdpClientSocket() throws Exception {
		socket = new DatagramSocket();
	}

	public void setSoTimeout(int timeout) throws Exception {
		socket.setSoTimeout(timeout);
	}

	/* 接收下一个数据包, 超时时抛出异常 */
	public String receive(String ip, int port) throws Exception {
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
	}

	public void send(String ip, int port, byte[] data) throws Exception {
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
	}

	public void close() {
		socket.close();
	}
}
