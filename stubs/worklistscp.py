#!/usr/bin/python3
# Stand-in for the worklist SCP build of dcmtk that dcmtkManager starts as `dicomWklExe` (a Windows
# program the project does not ship): a DICOM Modality Worklist C-FIND SCP that hands each query to
# tmwkl through files. For every C-FIND it writes the query keys, with the calling AE title in
# (0008,0042), as WKFIND<n>.dcm in the folder given by -dfp (tmwkl's localServiceClassMessagePath),
# waits for tmwkl's answers <request>.0, .1, ... until <request>.end (or .error, or the request
# file is taken away without an end) and returns them as pending responses.
# The DICOM networking is done by Debian's python3-odil.
# Usage (as DcmtkHandler starts it): worklistscp.py [options] -dfp <folder> <port>
import os
import sys
import time

import uuid

import odil

WAIT_SECONDS = 60
EXPLICIT_LITTLE_ENDIAN = "1.2.840.10008.1.2.1"


def log(text):
	print(time.strftime("%H:%M:%S") + " worklistscp: " + text, flush=True)


def write_file(data_set, path):
	"""Writes a DICOM Part 10 file (preamble, DICM, file meta group, explicit VR little endian data set)."""
	meta = odil.DataSet()
	meta.add(odil.Tag(0x0002, 0x0002), [odil.registry.ModalityWorklistInformationModelFind], odil.VR.UI)
	meta.add(odil.Tag(0x0002, 0x0003), [("2.25.%d" % uuid.uuid4().int).encode()], odil.VR.UI)
	meta.add(odil.Tag(0x0002, 0x0010), [EXPLICIT_LITTLE_ENDIAN.encode()], odil.VR.UI)
	with open(path, "wb") as f:
		f.write(b"\0" * 128 + b"DICM")
		stream = odil.iostream(f)
		odil.Writer(stream, EXPLICIT_LITTLE_ENDIAN, use_group_length=True).write_data_set(meta)
		odil.Writer(stream, EXPLICIT_LITTLE_ENDIAN).write_data_set(data_set)
		del stream


class WorklistGenerator(odil.FindSCP.DataSetGenerator):

	def __init__(self, association, folder):
		odil.FindSCP.DataSetGenerator.__init__(self)
		self.association = association
		self.folder = folder
		self.responses = []
		self.index = 0

	def initialize(self, message):
		request = odil.messages.CFindRequest(message)
		keys = request.get_data_set()
		calling = self.association.get_negotiated_parameters().get_calling_ae_title()
		keys.add(odil.Tag(0x0008, 0x0042), [calling.encode()], odil.VR.CS)
		name = os.path.join(self.folder, "WKFIND%d_%d" % (os.getpid(), int(time.time() * 1000)))
		write_file(keys, name + ".tmp")
		os.rename(name + ".tmp", name + ".dcm")
		request_file = name + ".dcm"
		log("query from %s written to %s" % (calling, request_file))
		self.responses = []
		self.index = 0
		deadline = time.time() + WAIT_SECONDS
		gone = 0
		while time.time() < deadline:
			for end in ("end", "error"):
				if os.path.exists(request_file + "." + end):
					answer = "%s.%d" % (request_file, len(self.responses))
					while os.path.exists(answer):
						self.responses.append(odil.Reader.read_file(answer)[1])
						os.remove(answer)
						answer = "%s.%d" % (request_file, len(self.responses))
					log("%d answer(s), %s" % (len(self.responses), end))
					self._clean(request_file, end)
					return
			if not os.path.exists(request_file):
				gone += 1
				if gone > 2:
					log("request taken without an end")
					return
			time.sleep(0.1)
		log("no end from tmwkl within %d s" % WAIT_SECONDS)
		self._clean(request_file, "dcm")

	def _clean(self, request_file, end):
		for name in (request_file + "." + end, request_file + ".warn", request_file):
			if os.path.exists(name):
				os.remove(name)

	def done(self):
		return self.index >= len(self.responses)

	def next(self):
		self.index += 1

	def get(self):
		return self.responses[self.index]


def main(args):
	folder = args[args.index("-dfp") + 1]
	port = int(args[-1])
	os.makedirs(folder, exist_ok=True)
	log("listening on port %d, requests in %s" % (port, folder))
	while True:
		association = odil.Association()
		try:
			association.receive_association("v4", port)
		except Exception as e:
			log("cannot receive associations: %s" % e)
			# a connection closed without an association request (dcmtkManager's test of the port) is no reason to stop
			if "End of file" in str(e):
				continue
			sys.exit(1)
		try:
			log("association from %s" % association.get_negotiated_parameters().get_calling_ae_title())
			find_scp = odil.FindSCP(association)
			generator = WorklistGenerator(association, folder)
			find_scp.set_generator(generator)
			echo_scp = odil.EchoSCP(association)
			echo_scp.set_callback(lambda message: 0)
			while True:
				message = association.receive_message()
				if message.get_command_field() == odil.messages.Message.Command.C_FIND_RQ:
					find_scp(message)
				elif message.get_command_field() == odil.messages.Message.Command.C_ECHO_RQ:
					echo_scp(message)
		except odil.AssociationReleased:
			log("association released")
		except odil.AssociationAborted:
			log("association aborted")
		except Exception as e:
			log("error: %s" % e)


if __name__ == "__main__":
	main(sys.argv[1:])
