#!/usr/bin/python3
# Stand-in for the Query/Retrieve build of dcmtk that dcmtkManager starts as `dicomQRExe` (a Windows
# program the project does not ship): a DICOM Q/R SCP that hands each query to tms's Q/R back-end
# (telvetro.entity.tms.QueryRetrieveResponder) through files in the folder given by -od (tms's
# localServiceClassMessagePath).
# C-FIND: writes the query keys as FIND<n>.dcm, waits for tms's answers <request>.0, .1, ... until
#         <request>.end (or .warn, .error) and returns them as pending responses.
# C-MOVE: writes the keys as MOVE<n>.dcm, waits for <request>.end, then sends the files <request>.0,
#         .1, ... to the move destination with Debian dcmtk's storescu; destinations are given as
#         -dest AE=host:port.
# C-ECHO is answered. The DICOM networking is done by Debian's python3-odil (and dcmtk's storescu).
# Usage: qrscp.py [-aet AE] [-dest AE=host:port ...] -od <folder> <port>
import os
import subprocess
import sys
import time
import uuid

import odil

WAIT_SECONDS = 120
EXPLICIT_LITTLE_ENDIAN = "1.2.840.10008.1.2.1"


def log(text):
	print(time.strftime("%H:%M:%S") + " qrscp: " + text, flush=True)


def write_file(data_set, path, sop_class):
	"""Writes a DICOM Part 10 file (preamble, DICM, file meta group, explicit VR little endian data set)."""
	meta = odil.DataSet()
	meta.add(odil.Tag(0x0002, 0x0002), [sop_class.encode()], odil.VR.UI)
	meta.add(odil.Tag(0x0002, 0x0003), [("2.25.%d" % uuid.uuid4().int).encode()], odil.VR.UI)
	meta.add(odil.Tag(0x0002, 0x0010), [EXPLICIT_LITTLE_ENDIAN.encode()], odil.VR.UI)
	with open(path, "wb") as f:
		f.write(b"\0" * 128 + b"DICM")
		stream = odil.iostream(f)
		odil.Writer(stream, EXPLICIT_LITTLE_ENDIAN, use_group_length=True).write_data_set(meta)
		odil.Writer(stream, EXPLICIT_LITTLE_ENDIAN).write_data_set(data_set)
		del stream


def hand_over(folder, prefix, keys, sop_class):
	"""Writes the request file, waits for tms's end marker; returns (answer files, end marker)."""
	name = os.path.join(folder, "%s%d_%d" % (prefix, os.getpid(), int(time.time() * 1000)))
	write_file(keys, name + ".tmp", sop_class)
	os.rename(name + ".tmp", name + ".dcm")
	request_file = name + ".dcm"
	log("request written to " + request_file)
	deadline = time.time() + WAIT_SECONDS
	while time.time() < deadline:
		for end in ("end", "warn", "error"):
			if os.path.exists(request_file + "." + end):
				time.sleep(0.2)
				answers = []
				while os.path.exists("%s.%d" % (request_file, len(answers))):
					answers.append("%s.%d" % (request_file, len(answers)))
				log("%d answer(s), %s" % (len(answers), end))
				return request_file, answers, end
		time.sleep(0.1)
	log("no end from tms within %d s" % WAIT_SECONDS)
	return request_file, [], "error"


def clean(request_file, answers):
	for name in answers + [request_file + "." + e for e in ("start", "end", "warn", "error")] + [request_file]:
		if os.path.exists(name):
			os.remove(name)


class FindGenerator(odil.FindSCP.DataSetGenerator):

	def __init__(self, folder):
		odil.FindSCP.DataSetGenerator.__init__(self)
		self.folder = folder
		self.responses = []
		self.index = 0

	def initialize(self, message):
		request = odil.messages.CFindRequest(message)
		request_file, answers, end = hand_over(self.folder, "FIND", request.get_data_set(), request.get_affected_sop_class_uid())
		self.responses = [odil.Reader.read_file(answer)[1] for answer in answers]
		self.index = 0
		clean(request_file, answers)

	def done(self):
		return self.index >= len(self.responses)

	def next(self):
		self.index += 1

	def get(self):
		return self.responses[self.index]


def move(association, message, folder, aet, destinations):
	request = odil.messages.CMoveRequest(message)
	destination = request.get_move_destination().strip()
	sop_class = request.get_affected_sop_class_uid()
	status = 0x0000
	completed = failed = 0
	if destination not in destinations:
		log("unknown move destination " + destination)
		status = 0xA801
	else:
		request_file, answers, end = hand_over(folder, "MOVE", request.get_data_set(), sop_class)
		if answers:
			host, port = destinations[destination]
			result = subprocess.run(["storescu", "-aet", aet, "-aec", destination, host, port] + answers)
			if result.returncode == 0:
				completed = len(answers)
			else:
				failed = len(answers)
			log("%d file(s) sent to %s (%s:%s), storescu exit %d" % (len(answers), destination, host, port, result.returncode))
		clean(request_file, answers)
		if failed or end == "error":
			status = 0xA702 if failed else 0xC000
	response = odil.messages.CMoveResponse(request.get_message_id(), status)
	response.set_affected_sop_class_uid(sop_class)
	response.set_number_of_completed_sub_operations(completed)
	response.set_number_of_failed_sub_operations(failed)
	response.set_number_of_warning_sub_operations(0)
	association.send_message(response, sop_class)


def main(args):
	folder = args[args.index("-od") + 1]
	aet = args[args.index("-aet") + 1] if "-aet" in args else "TMS"
	destinations = {}
	for i, arg in enumerate(args):
		if arg == "-dest":
			ae, address = args[i + 1].split("=")
			destinations[ae] = tuple(address.split(":"))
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
			generator = FindGenerator(folder)
			find_scp.set_generator(generator)
			echo_scp = odil.EchoSCP(association)
			echo_scp.set_callback(lambda message: 0)
			while True:
				message = association.receive_message()
				command = message.get_command_field()
				if command == odil.messages.Message.Command.C_FIND_RQ:
					find_scp(message)
				elif command == odil.messages.Message.Command.C_MOVE_RQ:
					move(association, message, folder, aet, destinations)
				elif command == odil.messages.Message.Command.C_ECHO_RQ:
					echo_scp(message)
		except odil.AssociationReleased:
			log("association released")
		except odil.AssociationAborted:
			log("association aborted")
		except Exception as e:
			log("error: %s" % e)


if __name__ == "__main__":
	main(sys.argv[1:])
