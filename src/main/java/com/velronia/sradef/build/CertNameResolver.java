package com.velronia.sradef.build;

import com.velronia.license.log.PerfLog;
import com.velronia.pool.ConnectionPool;
import com.velronia.sradef.records.ReportRecord;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;

import java.sql.Connection;
import java.sql.SQLException;

import unnamed.StringDecoder;

public class CertNameResolver {

	private String readCertChain(Connection con, int pkRefOfChild) throws SQLException {
		ReportRecord end = new ReportRecord(con);
		String certTree = "";

		boolean bFound = end.findById(new Integer(pkRefOfChild));
		if (bFound) {
			ReportRecord current = end;
			ReportRecord parent = current.loadParent();

			for (int ii = 0; ii < 10; ii++) {
				if (parent == null) {
					break;
				}
				certTree = StringDecoder.decode("") + parent.getLabel() + StringDecoder.decode("") + parseCommonName(parent.getCertName())
						+ StringDecoder.decode("") + certTree;
				parent = parent.loadParent();

				if (parent != null) {
					certTree = StringDecoder.decode("") + certTree;
				}
			}
		}
		return certTree;
	}

	public String getCertName(String certId) {
		if (!FileUtils2.isNumeric(certId)) {
			return "";
		}

		Connection con = null;
		try {
			con = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			return "";
		}
		try {
			return readCertChain(con, Integer.parseInt(certId));
		} catch (Exception ex) {
			PerfLog.log2(PerfLog.ERROR, this, ex.getMessage(), ex);
			return "";
		} finally {
			ConnectionPool.getInstance().releaseConnection(con);
		}
	}

	private String parseCommonName(String certName) {
		if (certName == null) {
			return "";
		}
		int pos = certName.indexOf('-');
		if (pos == -1) {
			pos = certName.indexOf(':');
		}
		if (pos >= 0) {
			return certName.substring(0, pos - 1).trim();
		}
		ArgumentTokenizer tokenizer = new ArgumentTokenizer(certName, StringDecoder.decode(""));
		if (tokenizer.countTokens() > 1) {
			return tokenizer.getToken(0) + StringDecoder.decode("") + tokenizer.getToken(1);
		} else {
			return certName.trim();
		}
	}

}
